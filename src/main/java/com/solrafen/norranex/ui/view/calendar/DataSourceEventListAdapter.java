/*
 * Adapts a data provider's rows into calendar event items, keeping only rows the transformer turns
 * into a non-null item. An observer registered on the provider rebuilds the list on every change
 * or invalidation, and selection is read back from the provider on each getItem.
 */
package com.solrafen.norranex.ui.view.calendar;

import android.database.DataSetObserver;

import com.solrafen.norranex.calendar.BaseEventListAdapter;
import com.solrafen.norranex.calendar.CellViewAdapterItem.EventItem;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.view.advanced.list.presenter.DataSourceDataProvider;

import java.util.ArrayList;

public class DataSourceEventListAdapter extends BaseEventListAdapter {

    private final DataSourceDataProvider dataProvider;
    private final ArrayList<EventItem> items;
    /**
     * Provider index of each kept item, parallel to items. Example: rows A, B, C with B
     * transforming to null give positions [0, 2], so getItem(1) asks about row 2.
     */
    private final ArrayList<Integer> positions;
    private final EventItemTransformer transformer;

    public DataSourceEventListAdapter(DataSourceDataProvider dataProvider, EventItemTransformer transformer) {
        this.dataProvider = dataProvider;
        // The observer field initializer has already run here, so a non-null observer is
        // registered; the lists are filled only when the provider first notifies.
        this.dataProvider.registerObserver(observer);
        this.transformer = transformer;
        this.items = new ArrayList<>();
        this.positions = new ArrayList<>();
    }

    private void updateItems() {
        items.clear();
        positions.clear();
        int index = 0;
        for (DatasourceItem datasourceItem : dataProvider.getItems()) {
            EventItem transform = transformer.transform(datasourceItem);
            if (transform != null) {
                items.add(transform);
                positions.add(index);
            }
            index++;
        }
    }

    private DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateItems();
        }

        @Override
        public void onInvalidated() {
            updateItems();
        }
    };

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public EventItem getItem(int position) {
        EventItem item = items.get(position);
        // Selection is set on the stored item itself on every call, so the returned object
        // reflects the provider's check state at call time.
        item.setSelected(dataProvider.isItemChecked(positions.get(position)));
        return item;
    }
}
