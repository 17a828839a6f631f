/*
 * Base check manager whose item identity is simply the item's own hashCode.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

public abstract class AbstractCheckManager<T> implements CheckManager<T> {
    protected AbstractCheckManager() {
    }

    @Override
    public int getItemHashCode(T item) {
        return item.hashCode();
    }
}
