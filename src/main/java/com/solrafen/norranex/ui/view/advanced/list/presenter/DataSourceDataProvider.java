/*
 * Holds the loaded list items in memory and answers lookups by position. Checked state comes from
 * an optional CheckManager. Registered DataSetObservers are notified whenever items are added,
 * removed or cleared.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

import com.solrafen.norranex.database.DatasourceItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataSourceDataProvider implements CheckableDataProvider<DatasourceItem> {
    private CheckManager<DatasourceItem> checkManager;

    private DataSetObservable observable = new DataSetObservable();
    protected List<DatasourceItem> availableItems = new ArrayList<>();

    public void setCheckManager(CheckManager<DatasourceItem> checkManager) {
        this.checkManager = checkManager;
    }

    @Override
    public DatasourceItem getItem(int position) {
        // A position past the end returns null instead of throwing, but a negative position still
        // throws from ArrayList.
        return position < availableItems.size() ? availableItems.get(position) : null;
    }

    @Override
    public int getCount() {
        return availableItems.size();
    }

    @Override
    public boolean isItemChecked(int position) {
        // With no check manager, or at a position that holds no item, nothing counts as checked.
        if (checkManager != null) {
            DatasourceItem item = getItem(position);
            return item != null && checkManager.isItemChecked(item);
        } else {
            return false;
        }
    }

    public List<DatasourceItem> getItems() {
        // Callers get a read-only view that still reflects later additions and removals.
        return Collections.unmodifiableList(availableItems);
    }

    protected void remove(DatasourceItem item) {
        availableItems.remove(item);
        observable.notifyChanged();
    }

    protected void clear() {
        availableItems.clear();
        // Clearing invalidates the observers instead of reporting a change.
        observable.notifyInvalidated();
    }

    public void addItems(List<DatasourceItem> items) {
        // Items are appended as given, with no check for duplicates.
        availableItems.addAll(items);
        observable.notifyChanged();
    }

    public void registerObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }
}
