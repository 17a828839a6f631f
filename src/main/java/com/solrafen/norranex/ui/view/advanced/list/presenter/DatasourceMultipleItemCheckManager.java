/*
 * Tracks the checked state of datasource items, keyed by each item's own hashCode.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.database.DatasourceItem;

public class DatasourceMultipleItemCheckManager extends MultipleItemsCheckManager<DatasourceItem> {

    @Override
    public int getItemHashCode(DatasourceItem item) {
        return item.hashCode();
    }
}
