/*
 * Extends the data source loader for a favorites list whose items may reference other records.
 * After each page, items in reference mode that the favorites provider does not yet hold are
 * loaded in a separate background request and stored on the provider. When an item is filled for
 * display, a reference item with a detail view id is swapped for the referenced record looked up
 * in the provider.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.view.advanced.list.FavoritesDataProvider;
import com.solrafen.norranex.utils.FavoritesUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FavoritesLoader extends DataSourceLoader {

    public FavoritesLoader(FavoritesDataProvider dataProvider, NewNorranexRequestor requestor) {
        super(dataProvider, requestor);
    }

    /**
     * The cast holds because the only constructor accepts a FavoritesDataProvider.
     */
    @Override
    protected FavoritesDataProvider getDataProvider() {
        return (FavoritesDataProvider) super.getDataProvider();
    }

    @Override
    public Observable<List<DatasourceItem>> getObservableData(DataSourceDataPager dataPager) {
        return super.getObservableData(dataPager)
                .doOnNext(new Action1<List<DatasourceItem>>() {
                    @Override
                    public void call(List<DatasourceItem> result) {
                        // Runs on the main thread after the base class has already dropped null
                        // and deleted items.
                        final List<DatasourceItem> itemsToLoad = getItemsToLoad(result);
                        if (!itemsToLoad.isEmpty()) {
                            // This load is subscribed on its own and not chained into the returned
                            // stream, so the page reaches subscribers before the referenced items
                            // arrive; a failure leaves the provider without them and does not
                            // affect the page.
                            FavoritesUtils.loadObservableReferencedItems(itemsToLoad)
                                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Action1<List<DatasourceItem>>() {
                                        @Override
                                        public void call(List<DatasourceItem> data) {
                                            getDataProvider().setReferencedItems(data);
                                        }
                                    }, new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            // referenced items stay unloaded
                                        }
                                    });

                        }
                    }
                });
    }

    @Override
    public Single<DatasourceItem> fillItemFromRelationship(final DatasourceItem item, final DataSource dataSource) {
        return super.fillItemFromRelationship(item, dataSource).flatMap(new Func1<DatasourceItem, Single<DatasourceItem>>() {
            @Override
            public Single<DatasourceItem> call(DatasourceItem item) {
                // Only items with a non-empty detail view id are replaced; the others pass through
                // unchanged after the base relationship fill.
                return Single.just(StringUtils.isEmpty(FavoritesUtils.getDetailViewId(item))
                        ? item
                        : getOriginalItem(item));
            }
        });
    }

    private DatasourceItem getOriginalItem(DatasourceItem item) {
        // Non-reference items are returned as they are, while reference items are looked up in the
        // provider, which setReferencedItems fills from the background load.
        return FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE
                ? getDataProvider().getReferencedItem(item)
                : item;
    }

    private List<DatasourceItem> getItemsToLoad(List<DatasourceItem> items) {
        // Returns a new list that is empty when every reference item is already held, in which
        // case the caller makes no request.
        List<DatasourceItem> itemsToLoad = new ArrayList<>();
        for (DatasourceItem item : items) {
            if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE
                    && !getDataProvider().isContainsItem(item)) {
                itemsToLoad.add(item);
            }
        }
        return itemsToLoad;
    }
}
