/*
 * Preloads every data source listed on the button into local storage by paging through each one,
 * and reports progress only in the log. execute checks connectivity, takes the button's shared
 * inProgress flag and disables the view. It then builds an RxJava pipeline that runs the paging
 * loops on the io scheduler and delivers progress and the final result on the main thread. The
 * completion and error callbacks clear the flag, enable the view again and show a toast.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.solrafen.norranex.config.controls.DataPreloadButton;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.utils.Utils;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DataPreloadClickListener implements Executor {

    public static final String TAG = DataPreloadClickListener.class.getSimpleName();
    /**
     * Supplies the data source ids to load and the AtomicBoolean-style inProgress flag that this
     * listener shares with any other holder of the same button.
     */
    private final DataPreloadButton button;
    private final SView view;

    public DataPreloadClickListener(DataPreloadButton button, SView view) {
        this.button = button;
        this.view = view;
    }

    @Override
    public void execute() {
        // The connectivity check runs before the flag is taken, so a tap while offline leaves
        // inProgress false and the view enabled.
        if (!Utils.isConnected()) {
            Toast.makeText(((View) view).getContext(), Utils.getLocalString("noInternetConnection", "No internet connection."), Toast.LENGTH_LONG).show();
            return;
        }

        // compareAndSet lets only one run start: a tap while a run is active returns here without
        // touching the view or starting a second pipeline.
        if (!button.getInProgress().compareAndSet(false, true)) {
            return;
        }
        view.setViewEnabled(false);

        // flatMap subscribes to each inner observable as its id arrives, and each inner loop runs
        // synchronously inside that subscription, so the sources are paged one after another on
        // the io thread.
        Observable.from(button.getDataSources())
                .flatMap(new Func1<Integer, Observable<LoadingProgress>>() {
                    @Override
                    public Observable<LoadingProgress> call(final Integer datasourceId) {
                        return Observable.create(new Observable.OnSubscribe<LoadingProgress>() {
                            @Override
                            public void call(Subscriber<? super LoadingProgress> subscriber) {
                                subscriber.onStart();
                                boolean allLoaded = false;
                                int loaded = 0;
                                // Page index passed to setStart; it grows by one after each
                                // partial page.
                                int page = 0;
                                SelectDataQuery query = new SelectDataQuery();
                                query.setAllowSelectFromCache(false);
                                query.setDataSourceId(datasourceId);
                                query.setCanBePerformedOnCachedData(false);
                                LoadingProgress loadingProgress = new LoadingProgress();
                                loadingProgress.dsId = datasourceId;
                                // Stops once everything is counted, after an error, or as soon as
                                // the subscriber unsubscribes.
                                while (!allLoaded && !subscriber.isUnsubscribed()) {
                                    query.setPageSize(1000);
                                    query.setStart(page);
                                    try {
                                        DataSourceSelectResult dataSourceSelectResult = DataSourceManager.getInstance().selectSync(query);
                                        loaded+= dataSourceSelectResult.getItems().size();
                                        int total = dataSourceSelectResult.getTotal();
                                        // With 1000-row pages and a total of 2500, the calls
                                        // return 1000, 1000 and 500 rows, so loaded reaches 1000,
                                        // 2000 and 2500 and the third call ends the loop. A total
                                        // of 0 ends it after the first call.
                                        if (loaded>= total) {
                                            allLoaded = true;
                                        } else {
                                            page++;
                                        }
                                        loadingProgress.loaded = loaded;
                                        loadingProgress.total = total;
                                        subscriber.onNext(loadingProgress);
                                    } catch (Exception e) {
                                        subscriber.onError(e);
                                        allLoaded = true;
                                    }
                                }
                                subscriber.onCompleted();
                            }
                        });
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LoadingProgress>() {
                    @Override
                    public void onCompleted() {
                        // Clearing the flag here is what allows the next tap to start a new
                        // preload.
                        button.getInProgress().set(false);
                        view.setViewEnabled(true);
                        Toast.makeText(((View) view).getContext(), Utils.getLocalString("dataPreloadFinished", "Data loading has been successfully finished."), Toast.LENGTH_LONG).show();
                        Log.d(TAG, "DS preloading complete");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage(), e);
                        button.getInProgress().set(false);
                        view.setViewEnabled(true);
                        Toast.makeText(((View) view).getContext(), Utils.getLocalString("error_app_internal", "Error."), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onNext(LoadingProgress progress) {
                        // Each progress event sets the busy state again, keeping the view disabled
                        // while pages are still arriving.
                        button.getInProgress().set(true);
                        view.setViewEnabled(false);
                        Log.d(TAG, "From DS:" + progress.dsId + " loaded:" + progress.loaded + " of:" + progress.total);
                    }
                });
    }

    /**
     * One instance per data source is reused and overwritten for every page, holding that source's
     * id and its running loaded and total counts.
     */
    public static class LoadingProgress {
        public int dsId;
        public int loaded;
        public int total;
    }
}
