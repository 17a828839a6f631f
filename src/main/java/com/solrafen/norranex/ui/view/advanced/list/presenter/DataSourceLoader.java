/*
 * Loads pages of data source items for a list and enriches single items from one-to-one
 * relationships. getObservableData pulls the next page from the pager, hands a filtered copy to
 * the shared data provider, then emits the same page with null and deleted items removed.
 * fillItemFromRelationship returns a Single that, when subscribed, fetches each related child
 * record synchronously through the requestor and merges its fields into the given item.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.relationship.Relationship;
import com.solrafen.norranex.network.NewNorranexRequestor;

import java.util.List;

import rx.Observable;
import rx.Single;
import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DataSourceLoader implements DataLoader {
    /**
     * Shared with subclasses through getDataProvider, and receives the live items of every page as
     * it arrives.
     */
    private final DataSourceDataProvider dataProvider;
    private final NewNorranexRequestor requestor;

    public DataSourceLoader(DataSourceDataProvider dataProvider, NewNorranexRequestor requestor) {
        this.dataProvider = dataProvider;
        this.requestor = requestor;
    }

    protected DataSourceDataProvider getDataProvider() {
        return dataProvider;
    }

    @Override
    public Observable<List<DatasourceItem>> getObservableData(DataSourceDataPager dataPager) {
        // The page is fetched on the io scheduler, while the doOnNext and flatMap steps run on the
        // Android main thread. For a page [a, null, b] where b is marked deleted, the provider
        // receives [a] and the subscriber also receives [a].
        return dataPager.nextPage()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<List<DatasourceItem>>() {
                    @Override
                    public void call(List<DatasourceItem> result) {
                        // The provider gets an immutable copy built before the in-place removal
                        // below, so later edits to the page list do not reach it.
                        dataProvider.addItems(FluentIterable.from(result)
                                .filter(new Predicate<DatasourceItem>() {
                                    @Override
                                    public boolean apply(DatasourceItem input) {
                                        return input != null && !input.isNorranexIsDeleted();
                                    }
                                })
                                .toList());
                    }
                })
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<List<DatasourceItem>, Observable<List<DatasourceItem>>>() {
                    @Override
                    public Observable<List<DatasourceItem>> call(List<DatasourceItem> result) {
                        // Removes entries in place, so the page list from the pager must be
                        // mutable; the same list object is then re-emitted.
                        Iterables.removeIf(result, new Predicate<DatasourceItem>() {
                            @Override
                            public boolean apply(DatasourceItem input) {
                                return input == null || input.isNorranexIsDeleted();
                            }
                        });
                        return Observable.just(result);
                    }
                });
    }

    @Override
    public Single<DatasourceItem> fillItemFromRelationship(final DatasourceItem item, final DataSource dataSource) {
        // FluentIterable filtering is lazy, so the relationships are read when the Single is
        // subscribed, not when this method is called; only one-to-one links whose parent is this
        // data source qualify.
        final FluentIterable<Relationship> relations = FluentIterable.from(dataSource.getRelationships()).filter(new Predicate<Relationship>() {
            @Override
            public boolean apply(Relationship relationship) {
                return relationship != null && Relationship.Type.ONE_TO_ONE.equals(relationship.getType())
                        && relationship.getParentDataSourceId() == dataSource.getId();
            }
        });
        return Single.create(new Single.OnSubscribe<DatasourceItem>() {
            @Override
            public void call(SingleSubscriber<? super DatasourceItem> singleSubscriber) {
                // The lookups block on whatever thread subscribes, since this Single sets no
                // scheduler of its own.
                for (Relationship relation : relations) {
                    DataSourceSelectResult selectResult =
                            DataSourceUtils.getOneToOneDatasourceItemSync(relation.getChildDataSourceId(), item, requestor);
                    // A missing result or any count other than exactly one is skipped, leaving the
                    // item unchanged for that relation.
                    if (selectResult != null && selectResult.getItems().size() == 1) {
                        DatasourceItem result = selectResult.getItems().get(0);
                        for (String fieldKey : result.getValues().keySet()) {
                            // Related fields are prefixed with the child's data source id, so a
                            // field name from data source 7 becomes key 7.name and sits apart from
                            // the item's own unprefixed keys.
                            item.getValues().put(result.getDataSourceId() + "." + fieldKey, result.getValues().get(fieldKey));
                        }
                    }
                }
                // The item is mutated in place and emitted even when no relation matched.
                singleSubscriber.onSuccess(item);
            }
        });
    }
}
