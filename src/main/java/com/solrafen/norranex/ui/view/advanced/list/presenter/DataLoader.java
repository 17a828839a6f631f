/*
 * Supplies list items as pages driven by a DataSourceDataPager, and fills a single item with data
 * from a related data source.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DatasourceItem;

import java.util.List;

import rx.Observable;
import rx.Single;

public interface DataLoader {
    Observable<List<DatasourceItem>> getObservableData(DataSourceDataPager dataPager);
    Single<DatasourceItem> fillItemFromRelationship(DatasourceItem item, DataSource ds);
}
