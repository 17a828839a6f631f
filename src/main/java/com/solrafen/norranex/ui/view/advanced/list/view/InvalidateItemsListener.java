package com.solrafen.norranex.ui.view.advanced.list.view;

/**
 * Told when the items shown by a sub view were removed or changed.
 */
public interface InvalidateItemsListener {
    void notifyInvalidated();
}
