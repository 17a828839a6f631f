/*
 * Backs a single- or multiple-choice ListView whose rows can be narrowed by a text prefix. At
 * construction, items are deduplicated by the transformer's key. The full list stays in items
 * while filteredItems holds what the rows show, and checked state is kept as a list of keys so it
 * survives filtering. filter and clearFilter rebuild filteredItems; clicks handled in getView
 * toggle keys through setNonFilteredItemCheck, which refreshes the rows and tells the
 * ChoicesListener.
 */
package com.solrafen.norranex.ui.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.solrafen.norranex.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class FilteredChoiceListAdapter<T> extends BaseAdapter {
    private List<T> items;
    private List<T> filteredItems;
    /**
     * Keys of checked items rather than positions, so a check stays with its item whatever the
     * current filter shows.
     */
    private List<String> checkedKeys = new ArrayList<>();
    private boolean isFiltered = false;
    private String filter;
    /**
     * Guards the copy of items taken when filtering.
     */
    private final Object mLock = new Object();
    private ChoicesListener<T> choicesListener;
    private final ChooseItemTransformer<T> chooseItemTransformer;
    private LayoutInflater inflater;
    /**
     * Row layout id, chosen in the constructor from the choice mode.
     */
    private int resource;

    public interface ChoicesListener<T> {
        public void itemCheckedChanged(FilteredChoiceListAdapter<T> adapter, int position, boolean isChecked);

        public void choicesListChanged(FilteredChoiceListAdapter<T> adapter);
    }

    /**
     * Walks the full, unfiltered list, so checked items hidden by the current filter are still
     * returned.
     */
    public List<T> getCheckedItems() {
        ArrayList<T> checkedItems = new ArrayList<T>();
        for (T item : items) {
            if (isChecked(item)) checkedItems.add(item);
        }
        return checkedItems;
    }

    /**
     * Maps an item to the text shown on its row and to the key that identifies it for
     * deduplication and checked state.
     */
    public interface ChooseItemTransformer<T> {
        String getLabel(T item);

        String getKey(T item);

        List<String> getLabels(List<T> item);

        List<String> getKeys(List<T> items);
    }

    public FilteredChoiceListAdapter(Context context,
                                     final boolean isMultiChoice,
                                     Collection<T> objects,
                                     List<String> checkedItems,
                                     final ChooseItemTransformer<T> labelTransformer) {
        chooseItemTransformer = labelTransformer;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        resource = isMultiChoice ? android.R.layout.select_dialog_multichoice : android.R.layout.select_dialog_singlechoice;
        // Only the first item for each key is kept, so later items sharing a key never appear;
        // filteredItems starts as an unfiltered copy.
        this.items = new ArrayList<T>(applyDistinctFilter(objects, labelTransformer));
        filteredItems = new ArrayList<T>(items);

        // Runs before any listener can be set, so no ChoicesListener hears of the initial keys; a
        // null list starts with nothing checked.
        setCheckedKeys(checkedItems);
    }

    /**
     * Tracks the keys seen so far in a HashSet and keeps the first appearance order; for example,
     * keys a, b, a yield only the first two items.
     */
    private static <T> ArrayList<T> applyDistinctFilter(Collection<T> in, ChooseItemTransformer<T> transformer) {
        HashSet<String> keys = new HashSet<String>();
        ArrayList<T> result = new ArrayList<T>();
        for (T t : in) {
            String key = transformer.getKey(t);
            if (keys.add(key)) result.add(t);
        }
        return result;
    }

    public void filter(String filter) {
        this.filter = filter;
        rebuildItems();
    }

    public void clearFilter() {
        // An empty filter takes the no-filter branch in rebuildItems, which restores every item.
        filter("");
    }

    private void rebuildItems() {
        filteredItems.clear();
        if (filter != null && filter.length() != 0) {
            isFiltered = true;

            // Matching is case-insensitive, because both the filter and each label are lowercased.
            final String prefixString = filter.toLowerCase();
            final ArrayList<T> values;
            synchronized (mLock) {
                // Iterates a copy taken under mLock rather than items itself.
                values = new ArrayList<T>(items);
            }

            final int count = values.size();
            for (T value : values) {
                String valueText = chooseItemTransformer.getLabel(value);
                valueText = valueText.toLowerCase();

                boolean isMatched = false;

                // First match against the whole, non-splitted value
                if (valueText.startsWith(prefixString)) {
                    isMatched = true;
                } else {
                    // finally, find if any of words starts with prefix
                    final String[] words = valueText.split(" ");
                    int spaceCount = words.length;
                    // For example, with the filter "ap" and the label "Red Apple", "red apple"
                    // does not start with "ap", but the word "apple" does, so the item is kept.
                    for (String word : words) {
                        if (word.startsWith(prefixString)) {
                            isMatched = true;
                            break;
                        }
                    }
                }

                if (isMatched) {
                    filteredItems.add(value);
                }
            }

        } else {
            isFiltered = false;
            filteredItems.addAll(items);
        }
        notifyDataSetInvalidated();
    }

    public void setChoicesListener(ChoicesListener choicesListener) {
        this.choicesListener = choicesListener;
    }

    /**
     * position indexes filteredItems through getItem, meaning the row as currently shown. Checking
     * adds the key only when it is not already present, and unchecking removes it by exact
     * equality; the rows are then refreshed and the listener gets the same position.
     */
    public void setNonFilteredItemCheck(int position, boolean isChecked) {
        T item = getItem(position);
        String key = chooseItemTransformer.getKey(item);
        if (isChecked) {
            if (!StringUtils.containsTrimSpaces(checkedKeys, key)) {
                checkedKeys.add(key);
            }
        } else {
            checkedKeys.remove(key);
        }
        notifyDataSetChanged();
        if (choicesListener != null) choicesListener.itemCheckedChanged(this, position, isChecked);
    }

    /**
     * Returns the live list, not a copy, so changes made by callers alter checked state directly.
     */
    public List<String> getCheckedKeys() {
        return checkedKeys;
    }

    /**
     * A non-null list is copied, so later changes to the caller's list are not seen; null clears
     * the current keys in place.
     */
    public void setCheckedKeys(List<String> checkedKeys) {
        if (checkedKeys == null) this.checkedKeys.clear();
        else this.checkedKeys = new ArrayList<String>(checkedKeys);

        notifyDataSetChanged();
        if (choicesListener != null) choicesListener.choicesListChanged(this);
    }


    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public T getItem(int i) {
        return filteredItems.get(i);
    }

    public boolean isChecked(T item) {
        String key = chooseItemTransformer.getKey(item);
        List<String> checkedKeys = getCheckedKeys();
        return StringUtils.containsTrimSpaces(checkedKeys, key);
    }

    /**
     * Indexes the full list, unlike getItem, which indexes the filtered one.
     */
    public T getNotFilteredItem(int realPosition) {
        return items.get(realPosition);
    }

    /**
     * The id is simply the position in the full list.
     */
    public long getNotFilteredItemId(int realPosition) {
        return (long) realPosition;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
        View view;
        TextView text;

        // Reuses a recycled row when the ListView offers one and inflates a new row only
        // otherwise.
        if (convertView == null) {
            view = inflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        // When the inflated layout's root is not a TextView, this fails with an
        // IllegalStateException.
        try {
            // The row view itself must be a TextView
            text = (TextView) view;
        } catch (ClassCastException e) {
            Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    "ArrayAdapter requires the resource ID to be a TextView", e);
        }

        T item = getItem(position);

        text.setText(chooseItemTransformer.getLabel(item));

        return view;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // parent must be a ListView, because the choice mode is read from it and each row's
        // checked state is written to it.
        final ListView listView = (ListView) parent;

        View view = createViewFromResource(position, convertView, parent, resource);

        final T item = getItem(position);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean oldChecked = isChecked(item);
                // In single-choice mode, clicking an unchecked row first clears every key and
                // notifies the listener, so only the clicked key ends up checked; clicking a row
                // that is already checked just unchecks it.
                if (listView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE && !oldChecked) {
                    checkedKeys.clear();
                    if (choicesListener != null) choicesListener.choicesListChanged(FilteredChoiceListAdapter.this);
                }
                // position was captured when the row was bound and is an index into the filtered
                // list.
                setNonFilteredItemCheck(position, oldChecked ? false : true);
            }
        });

        final String key = chooseItemTransformer.getKey(item);
        boolean isChecked = checkedKeys.contains(key);
        // Keeps the ListView's own checked state in step with checkedKeys for this row.
        listView.setItemChecked(position, isChecked);

        // Set checked state on view
        final Checkable text = (Checkable) view.findViewById(android.R.id.text1);
        // findViewById returns null when no view has the id text1; in that case only the ListView
        // state is updated.
        if (text != null) text.setChecked(isChecked);

        return view;
    }
}
