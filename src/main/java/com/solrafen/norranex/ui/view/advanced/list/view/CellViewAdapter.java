/*
 * Contract for a list cell adapter: Listener reports user actions on a cell by its adapter
 * position, and EditPermissions lets the owner decide per item whether that item may be edited or
 * deleted.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.values.SFormValue;

public interface CellViewAdapter {
    /**
     * Callback for notify about specific item demand.
     */
    public interface Listener {
        void onItemClick(int itemPosition);

        void onItemEdit(int itemPosition);

        void onItemDelete(int itemPosition);

        void onItemCheck(int itemPosition, boolean checked);

        void onSButtonClicked(int adapterPosition, SFormValue formValue, SView view);
    }

    void setEditPermissions(EditPermissions editPermissions);

    public interface EditPermissions {
        boolean isAllowItemEdit(DatasourceItem item);
        boolean isAllowItemDelete(DatasourceItem item);
    }
}
