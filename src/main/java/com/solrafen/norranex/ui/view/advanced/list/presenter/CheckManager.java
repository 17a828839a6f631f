/*
 * Tracks which list items are checked, identified either by the items themselves or by integer
 * hashes from getItemHashCode, with bulk replace, add and uncheck-all operations.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import java.util.Collection;

public interface CheckManager<T> {
    boolean isItemChecked(T item);
    void setItemChecked(T item, boolean isChecked);
    int getItemCheckedCount();
    void setCheckedItems(Collection<T> hashCodes);
    void addCheckedItems(Collection<T> hashCodes);
    void setCheckedItemsHashes(Collection<Integer> hashCodes);

    void uncheckAllItems();

    int getItemHashCode(T item);
}
