/*
 * Wraps synchronous DataSourceManager calls in RxJava types: select, remove, add and update each
 * run when subscribed, on the subscribing thread, and exceptions arrive as errors. Loading one
 * page may take several select calls, because executeQuery keeps advancing the query start until
 * enough non-deleted items are collected. load then folds those partial results into one. The
 * SelectDataQuery passed in is changed here, so its start ends past any pages that were fetched to
 * fill the page.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.AddDataQuery;
import com.solrafen.norranex.database.query.DataSourceAddResult;
import com.solrafen.norranex.database.query.DataSourceRemoveResult;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.DataSourceUpdateResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.database.query.UpdateDataQuery;

import rx.Observable;
import rx.Single;
import rx.SingleSubscriber;
import rx.Subscriber;
import rx.functions.Func2;

public class DataSourceInteractor {
    public Observable<DataSourceSelectResult> load(SelectDataQuery query) {
        return executeQuery(query)
                .scan(new Func2<DataSourceSelectResult, DataSourceSelectResult, DataSourceSelectResult>() {
                    @Override
                    public DataSourceSelectResult call(DataSourceSelectResult accumulator, DataSourceSelectResult newState) {
                        DataSourceSelectResult result = accumulator;
                        if (newState != null && newState.isSuccess()) {
                            result = new DataSourceSelectResult(accumulator);
                            result.getItems().addAll(newState.getItems());
                        }
                        return result;
                    }
                })
                .takeLast(1);// emit only the final accumulated result
    }

    public Single<DataSourceRemoveResult> removeItem(final DatasourceItem item) {
        // Removes by the item's data source id and primary key.
        return removeItem(item.getDataSourceId(), item.getPrimaryKey());
    }

    public Single<DataSourceRemoveResult> removeItem(final int dsId, final String key) {
        // Single.create runs the removal again on each subscription, so subscribing twice calls
        // remove twice.
        return Single.create(new Single.OnSubscribe<DataSourceRemoveResult>() {
            @Override
            public void call(SingleSubscriber<? super DataSourceRemoveResult> singleSubscriber) {
                try {
                    DataSourceRemoveResult result = DataSourceManager.getInstance().remove(dsId, key);
                    singleSubscriber.onSuccess(result);
                } catch (Exception e) {
                    singleSubscriber.onError(e);
                }
            }
        });
    }

    public Single<DataSourceAddResult> addItem(final AddDataQuery addDataQuery) {
        // As with removeItem, each subscription performs another add.
        return Single.create(new Single.OnSubscribe<DataSourceAddResult>() {
            @Override
            public void call(SingleSubscriber<? super DataSourceAddResult> singleSubscriber) {
                try {
                    DataSourceAddResult result = DataSourceManager.getInstance().add(addDataQuery);
                    singleSubscriber.onSuccess(result);
                } catch (Exception e) {
                    singleSubscriber.onError(e);
                }
            }
        });
    }

    public Single<DataSourceUpdateResult> updateItem(final UpdateDataQuery updateDataQuery) {
        return Single.create(new Single.OnSubscribe<DataSourceUpdateResult>() {
            @Override
            public void call(SingleSubscriber<? super DataSourceUpdateResult> singleSubscriber) {
                try {
                    DataSourceUpdateResult result = DataSourceManager.getInstance().update(updateDataQuery);
                    singleSubscriber.onSuccess(result);
                } catch (Exception e) {
                    singleSubscriber.onError(e);
                }
            }
        });
    }

    private Observable<DataSourceSelectResult> executeQuery(final SelectDataQuery query) {
        return Observable.create(new Observable.OnSubscribe<DataSourceSelectResult>() {
            @Override
            public void call(Subscriber<? super DataSourceSelectResult> subscriber) {
                // Alive items are counted across all fetched pages, not page by page.
                boolean isCompleted = false;
                int aliveItems = 0;
                while (!isCompleted) {
                    try {
                        DataSourceSelectResult result = selectItems(query);
                        if (!result.getItems().isEmpty()) {
                            // Null entries and rows flagged as deleted do not count toward filling
                            // the page.
                            aliveItems += FluentIterable.from(result.getItems())
                                    .filter(new Predicate<DatasourceItem>() {
                                        @Override
                                        public boolean apply(DatasourceItem input) {
                                            return input != null && !input.isNorranexIsDeleted();
                                        }
                                    })
                                    .size();
                            // For example, with a page size of 10, a first page of 10 rows with 3
                            // deleted gives 7 alive items; with a total of 30 the query moves to
                            // the next start. A second page of 10 alive rows brings the count to
                            // 17 and stops the loop.
                            if (aliveItems < query.getPageSize() && aliveItems < result.getTotal()) {
                                query.setStart(query.getStart() + 1);
                            } else {
                                isCompleted = true;
                            }
                        } else {
                            // An empty page ends the loop, so a start past the last page ends the
                            // load.
                            isCompleted = true;
                        }
                        // Every page result is emitted, including the last one, and completion
                        // follows only after the final result.
                        subscriber.onNext(result);
                        if (isCompleted) {
                            subscriber.onCompleted();
                        }
                    } catch (Exception e) {
                        // The first failing select ends the stream with its exception, and no
                        // further pages are fetched.
                        subscriber.onError(e);
                        break;
                    }
                }
            }
        });
    }

    private DataSourceSelectResult selectItems(SelectDataQuery query) throws Exception{
        DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
        return result;
    }
}
