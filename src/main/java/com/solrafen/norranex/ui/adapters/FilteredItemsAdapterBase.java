/*
 * Serves as a base for adapters whose rows are narrowed through Android's Filter machinery, with
 * subclasses deciding in isItemSatisfyFilter whether an item matches a lowercased filter string.
 * items holds the full list, and the rows come from filteredItems, which ItemsFilter replaces each
 * time it publishes results. add and remove change items under locker and then rerun the last
 * published filter string, so the visible rows follow.
 */
package com.solrafen.norranex.ui.adapters;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class FilteredItemsAdapterBase<T> extends BaseAdapter implements Filterable {

    private List<T> items;
    private ArrayList<T> filteredItems;

    private boolean isFiltered = false;
    private String filterString = "";
    /**
     * Maps a filtered row index to the matching index in the items copy, filled during a filtering
     * run under locker.
     */
    protected HashMap<Integer, Integer> filteredToRealMap = new HashMap();
    protected Context context;

    private final Object locker = new Object();
    private Filter filter;
    private boolean canBeFiltered = true;


    public FilteredItemsAdapterBase(Context context, List<T> items) {
        this.context = context;
        // The caller's list is kept by reference, not copied, so add and remove change it too.
        this.items = items;
        filteredItems = new ArrayList<T>(items);
    }

    public List<T> getNonFilteredItems() {
        synchronized (locker) {
            // Returns a copy taken under locker, not the live list.
            return new ArrayList(items);
        }
    }

    public void add(int position, T item) {
        synchronized (locker) {
            items.add(position, item);
        }
        applyFilter();
    }

    public void remove(T item) {
        synchronized (locker) {
            items.remove(item);
        }
        applyFilter();
    }


    abstract public boolean isItemSatisfyFilter(T item, String filter);

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public Object getItem(int i) {
        return filteredItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public Filter getFilter() {
        // Created on first use and reused after that.
        if (filter == null) {
            filter = new ItemsFilter();
        }
        return filter;
    }

    /**
     * When this is false, performFiltering returns every item whatever the text.
     */
    public void setCanBeFiltered(boolean canBeFiltered) {
        this.canBeFiltered = canBeFiltered;
    }

    private void applyFilter() {
        // Filtering runs asynchronously, so the rows change only after publishResults stores the
        // new list.
        getFilter().filter(filterString);
    }

    private class ItemsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Runs on Filter's worker thread, so items is read only through copies taken under
            // locker.
            FilterResults results = new FilterResults();

            // When items is null, it is rebuilt from the rows currently shown.
            if (items == null) {
                synchronized (locker) {
                    items = new ArrayList<T>(filteredItems);
                }
            }

            // We implement here the filter logic
            if (charSequence == null || charSequence.length() == 0 || !canBeFiltered){
                // No filter implemented we return all the list
                synchronized (locker) {
                    final ArrayList<T> list = new ArrayList<T>(items);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                // We perform filtering operation
                final String prefixString = charSequence.toString().toLowerCase();
                // The text is lowercased before it reaches isItemSatisfyFilter.
                final List<T> values;
                synchronized (locker) {
                    values = new ArrayList<T>(items);
                }

                final int count = values.size();
                final ArrayList<T> newValues = new ArrayList<T>(count);

                for (int i = 0; i < count; i++) {
                    final T value = values.get(i);
                    if (isItemSatisfyFilter(value, prefixString)) {
                        newValues.add(value);
                        synchronized (locker) {
                            // For example, if only items 0 and 2 match, the map gets 0 to 0 and 1
                            // to 2.
                            filteredToRealMap.put(newValues.size() - 1, i);
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Storing the text here lets later add and remove calls reapply it.
            filterString = charSequence == null ? "" : charSequence.toString();
            filteredItems = (ArrayList) filterResults.values;
            // An empty result invalidates the data set rather than just signalling a change.
            if (filterResults.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

    }
}
