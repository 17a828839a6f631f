/*
 * Tracks any number of checked items by storing only their hash codes in a synchronized set, so
 * items with equal hash codes count as one and the count is the number of distinct hashes.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class MultipleItemsCheckManager<T> extends AbstractCheckManager<T> {

    private Set<Integer> checkedItemsHashCodes = Collections.synchronizedSet(new HashSet<Integer>());

    @Override
    public void setItemChecked(T item, boolean checked) {
        if (!checked) {
            checkedItemsHashCodes.remove(getItemHashCode(item));
        } else {
            checkedItemsHashCodes.add(getItemHashCode(item));
        }
    }

    @Override
    public void setCheckedItems(Collection<T> checkedItems) {
        // Replaces the whole selection, unlike addCheckedItems and setCheckedItemsHashes, which
        // add to what is already checked.
        uncheckAllItems();
        addCheckedItems(checkedItems);
    }

    @Override
    public void addCheckedItems(Collection<T> checkedItems) {
        for (T item : checkedItems) {
            checkedItemsHashCodes.add(getItemHashCode(item));
        }
    }

    @Override
    public void setCheckedItemsHashes(Collection<Integer> checkedItems) {
        checkedItemsHashCodes.addAll(checkedItems);
    }

    @Override
    public boolean isItemChecked(T item) {
        // A null item is reported unchecked without computing its hash.
        return item != null && checkedItemsHashCodes.contains(getItemHashCode(item));
    }

    @Override
    public int getItemCheckedCount() {
        return checkedItemsHashCodes.size();
    }

    @Override
    public void uncheckAllItems() {
        checkedItemsHashCodes.clear();
    }
}
