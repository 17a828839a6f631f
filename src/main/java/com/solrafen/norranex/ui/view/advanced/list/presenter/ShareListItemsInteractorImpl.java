/*
 * Wraps the requestor's callback-based sendDataItemsPDF call in RxJava 1 types. Both methods send
 * a copy of the items together with the control and its report file name. makePdf passes false,
 * takes the link from the success callback and downloads it into a cached report file; sendPdf
 * passes true and only waits for success. Nothing is requested until subscription, and each
 * subscription sends a new request.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.network.FileDownloader;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.storage.InternalStorageProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import rx.Completable;
import rx.CompletableEmitter;
import rx.Observable;
import rx.Subscriber;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Shares the checked items of a list as a report the server makes from them ("sendDataItemsPDF"):
 * either the report is downloaded to be sent from the device, or the server emails it to the
 * address of the control.
 */
public class ShareListItemsInteractorImpl {
    /**
     * Passed to each request and read for the report file name.
     */
    private final AdvancedControl control;

    public ShareListItemsInteractorImpl(AdvancedControl control) {
        this.control = control;
    }

    /**
     * Asks the server for the report of the items and downloads it.
     *
     * @return the downloaded report file
     */
    public Observable<File> makePdf(final Collection<DatasourceItem> items, final DataSource dataSource,
                                    final NewNorranexRequestor requestor) {
        // The success callback emits the link and completes. Errors reach onError whether they
        // come from the callback or are thrown while sending.
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                try {
                    // A new ArrayList is passed, so later changes to the caller's collection do
                    // not change the list handed to the request.
                    requestor.sendDataItemsPDF(new ArrayList<>(items), control, control.getReportFileName(), false,
                            new AsyncHandler<String>() {
                                @Override
                                public void onSuccess(String reportLink) {
                                    subscriber.onNext(reportLink);
                                    subscriber.onCompleted();
                                }

                                @Override
                                public void onError(Exception e) {
                                    subscriber.onError(e);
                                }
                            });
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).observeOn(Schedulers.io()).map(new Func1<String, File>() {
            @Override
            public File call(String reportLink) {
                // Runs on the io scheduler because of the observeOn before map, not on the thread
                // that delivered the link.
                try {
                    // Creates a cache file named from the link and downloads into it. A failure is
                    // wrapped by Exceptions.propagate as an unchecked exception, which RxJava
                    // turns into onError.
                    File file = InternalStorageProvider.getInstance().getAppStorage().reports().newCachedFile(reportLink);
                    FileDownloader.download(reportLink, file);
                    return file;
                } catch (Exception e) {
                    throw Exceptions.propagate(e);
                }
            }
        });
    }

    /**
     * Asks the server to email the report of the items.
     */
    public Completable sendPdf(final Collection<DatasourceItem> items, final DataSource dataSource,
                               final NewNorranexRequestor requestor) {
        // Completes when the server reports success, or fails with the callback's or the thrown
        // exception.
        return Completable.fromEmitter(new Action1<CompletableEmitter>() {
            @Override
            public void call(final CompletableEmitter emitter) {
                try {
                    // With true, the server emails the report; the success result is not read.
                    requestor.sendDataItemsPDF(new ArrayList<>(items), control, control.getReportFileName(), true,
                            new AsyncHandler<String>() {
                                @Override
                                public void onSuccess(String result) {
                                    emitter.onCompleted();
                                }

                                @Override
                                public void onError(Exception e) {
                                    emitter.onError(e);
                                }
                            });
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }
}
