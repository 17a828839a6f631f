/*
 * Gives read access to a list's items by position and to whether each item is checked.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

public interface CheckableDataProvider<T> {

    int getCount();

    boolean isItemChecked(int position);
    T getItem(int position);
}
