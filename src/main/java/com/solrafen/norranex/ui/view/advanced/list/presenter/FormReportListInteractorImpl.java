/*
 * Implements those report steps over a report item's raw values, persisting changes to the
 * datasource with id -1. checkReportComplete answers at once when the item is already complete.
 * Otherwise it asks the requestor for the report link, records the URL, marks the item complete,
 * clears its cached path and then persists the item. downloadReport reuses a cached local file
 * when one exists, or downloads from the stored URL and persists the new path. Neither method sets
 * a scheduler, so callers choose the threads.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.network.FileDownloader;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.utils.FileUtils;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.Subscriber;

public class FormReportListInteractorImpl implements FormReportListInteractor {
    @Override
    public Observable<Boolean> checkReportComplete(final DatasourceItem reportItem, final NewNorranexRequestor requestor) {
        // A missing isComplete key counts as complete. Otherwise only a value that parseBoolean
        // accepts, a case-insensitive "true", counts; "yes" or a null value count as incomplete.
        boolean isComplete = !reportItem.getRawValues().containsKey("isComplete")
                || Boolean.parseBoolean(reportItem.getRawValues().get("isComplete"));
        if (isComplete) {
            return Observable.just(true);
        } else {
            // Nothing is requested until subscription, and the subscriber is completed from inside
            // the requestor's callback.
            return Observable.create(new Observable.OnSubscribe<Boolean>() {
                @Override
                public void call(final Subscriber<? super Boolean> subscriber) {
                    final String reportId = reportItem.getRawValues().get("reportId");
                    try {
                        requestor.getReportLink(reportId, new AsyncHandler<String>() {
                            @Override
                            public void onSuccess(String result) {
                                DataSource reportsDs = NorranexApplication.getConfig()
                                        .getDataSourceById(-1);

                                DataSourceUtils.fillDataSourceItem(reportsDs, reportItem,
                                        "reportUrl", result);
                                DataSourceUtils.fillDataSourceItem(reportsDs, reportItem,
                                        "isComplete", String.valueOf(true));
                                // Clearing localPath makes downloadReport fetch the newly linked
                                // file instead of reusing an older cached one.
                                DataSourceUtils.fillDataSourceItem(reportsDs, reportItem,
                                        "localPath", "");
                                try {
                                    // The values are already written into reportItem, so the
                                    // in-memory item shows completion even if this update throws
                                    // and the subscriber gets onError.
                                    DataSourceManager.getInstance().update(Integer.valueOf(-1),
                                            reportItem.getPrimaryKey(), reportItem.getRawValues());
                                    subscriber.onNext(true);
                                    subscriber.onCompleted();
                                } catch (Exception e) {
                                    subscriber.onError(e);
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                subscriber.onError(e);
                            }
                        });
                    } catch (Exception e) {
                        // Exceptions thrown while starting the request, rather than reported
                        // through onError, also end the stream with an error.
                        subscriber.onError(e);
                    }
                }
            });
        }
    }

    @Override
    public Observable<File> downloadReport(final DatasourceItem reportItem) {
        // fromCallable defers the disk check and any download until subscription, and any thrown
        // exception becomes onError.
        return Observable.fromCallable(new Callable<File>() {
            @Override
            public File call() throws Exception {
                File file;
                String localPath = reportItem.getRawValues().get("localPath");
                // Both a non-empty stored path and an existing file are needed. A path whose file
                // was removed, or the empty path set after a new link, falls through to a fresh
                // download.
                if (!StringUtils.isEmpty(localPath) && FileUtils.isFileExists(localPath)) {
                    file = new File(localPath);
                } else {
                    String url = reportItem.getRawValues().get("reportUrl");
                    // The target file is created by the reports storage from the URL, then filled
                    // by FileDownloader.
                    file = InternalStorageProvider.getInstance().getAppStorage().reports().newCachedFile(url);
                    FileDownloader.download(url, file);

                    DataSource reportsDs = NorranexApplication.getConfig()
                            .getDataSourceById(-1);
                    // Persisting the path lets later calls skip the download through the check
                    // above.
                    DataSourceUtils.fillDataSourceItem(reportsDs, reportItem, "localPath", file.getPath());
                    DataSourceManager.getInstance().update(Integer.valueOf(-1), reportItem.getPrimaryKey(),
                            reportItem.getRawValues());
                }
                return file;
            }
        });
    }
}
