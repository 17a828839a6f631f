package com.solrafen.norranex.ui.view.advanced.list.presenter;

import java.util.Collection;

/**
 * Keeps at most one item checked: checking an item unchecks the one checked before.
 */
public abstract class SingleItemsCheckManager<T> extends AbstractCheckManager<T> {

    private Integer checkedItemHashCode;

    @Override
    public synchronized void setItemChecked(T item, boolean checked) {
        int hashCode = getItemHashCode(item);
        if (checked) {
            checkedItemHashCode = hashCode;
        } else if (checkedItemHashCode != null && checkedItemHashCode == hashCode) {
            checkedItemHashCode = null;
        }
    }

    @Override
    public synchronized void setCheckedItems(Collection<T> checkedItems) {
        uncheckAllItems();
        addCheckedItems(checkedItems);
    }

    /**
     * Only one item stays checked: the last one of the collection.
     */
    @Override
    public synchronized void addCheckedItems(Collection<T> checkedItems) {
        for (T item : checkedItems) {
            checkedItemHashCode = getItemHashCode(item);
        }
    }

    /**
     * Only one item stays checked: the last hash code of the collection.
     */
    @Override
    public synchronized void setCheckedItemsHashes(Collection<Integer> checkedItems) {
        for (Integer hashCode : checkedItems) {
            checkedItemHashCode = hashCode;
        }
    }

    @Override
    public synchronized boolean isItemChecked(T item) {
        return item != null && checkedItemHashCode != null && checkedItemHashCode == getItemHashCode(item);
    }

    @Override
    public synchronized int getItemCheckedCount() {
        return checkedItemHashCode != null ? 1 : 0;
    }

    @Override
    public synchronized void uncheckAllItems() {
        checkedItemHashCode = null;
    }
}
