/*
 * Pages through a data source query by raising the query's start index and loading each page
 * through DataSourceInteractor as a deferred Observable. It keeps the reported total and a running
 * count of loaded items to decide whether more pages exist. A loading flag lets only one page load
 * run at a time. setQuery must be called before nextPage or reset, because both use the query
 * directly.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import android.util.Log;

import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.SelectDataQuery;

import java.util.List;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;

public class DataSourceDataPager {
    private static final String TAG = DataSourceDataPager.class.getSimpleName();
    private SelectDataQuery query;
    /**
     * A negative total means no page has reported one yet, so hasNextPage allows the first load.
     */
    private int total = -1;
    private int currentItemsCount = 0;
    private volatile boolean isLoading = false;
    private Action0 completionAction = new Action0() {

        @Override
        public void call() {
            isLoading = false;
        }
    };
    private DataSourceInteractor interactor;

    public DataSourceDataPager(DataSourceInteractor interactor) {
        this.interactor = interactor;
    }

    public Observable<List<DatasourceItem>> nextPage() {
        if (!isLoading && hasNextPage()) {
            // The start index is advanced when the Observable is built, not when it is subscribed;
            // after reset it goes from -1 to 0.
            query = transformQueryForNextPage(query);
            isLoading = true;
            return Observable.defer(new Func0<Observable<List<DatasourceItem>>>() {
                @Override
                public Observable<List<DatasourceItem>> call() {
                    return interactor.load(query)
                            .doOnNext(new Action1<DataSourceSelectResult>() {
                                @Override
                                public void call(DataSourceSelectResult dataSourceSelectResult) {
                                    // This runs before the success check below, so a failed result
                                    // still overwrites the total and adds its items to the count.
                                    total = dataSourceSelectResult.getTotal();
                                    currentItemsCount += dataSourceSelectResult.getItems().size();
                                }
                            })
                            .flatMap(new Func1<DataSourceSelectResult, Observable<List<DatasourceItem>>>() {
                                @Override
                                public Observable<List<DatasourceItem>> call(DataSourceSelectResult dataSourceSelectResult) {
                                    return dataSourceSelectResult.isSuccess() ? Observable.just(dataSourceSelectResult.getItems()) : Observable.<List<DatasourceItem>>error(new Exception());
                                }
                            })
                            .doOnCompleted(completionAction)
                            .doOnUnsubscribe(new Action0() {
                                @Override
                                public void call() {
                                    Log.v(TAG, "nextPage Observable unsubscribed");
                                    isLoading = false;
                                }
                            });
                }
            });
        } else {
            return Observable.empty();
        }
    }

    public SelectDataQuery transformQueryForNextPage(SelectDataQuery query) {
        query.setStart(query.getStart() + 1);
        return query;
    }

    public boolean hasNextPage() {
        // For example, a total of 25 with 20 items loaded gives true, and with 25 loaded gives
        // false.
        return !isLoading && (total < 0 || currentItemsCount < total);
    }

    public void reset() {
        query.setStart(-1);
        total = -1;
        currentItemsCount = 0;
        isLoading = false;
    }

    public void setQuery(SelectDataQuery query) {
        this.query = query;
    }
}
