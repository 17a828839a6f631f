package com.solrafen.norranex.ui.view.advanced.list.view;

import com.solrafen.norranex.database.DatasourceItem;

/**
 * Edit and delete rights on the items of a list: granted by the control's permissions, or to the owner
 * of an item when the control lets owners change their own items.
 */
public class ListEditPermissions implements CellViewAdapter.EditPermissions {
    private final boolean hasUpdatePermission;
    private final boolean hasDeletePermission;
    private final boolean allowChangeToOwner;
    private final String userId;

    public ListEditPermissions(boolean hasUpdatePermission, boolean hasDeletePermission,
                               boolean allowChangeToOwner, int userId) {
        this.hasUpdatePermission = hasUpdatePermission;
        this.hasDeletePermission = hasDeletePermission;
        this.allowChangeToOwner = allowChangeToOwner;
        this.userId = String.valueOf(userId);
    }

    @Override
    public boolean isAllowItemEdit(DatasourceItem item) {
        return item != null && (hasUpdatePermission || isOwner(item));
    }

    @Override
    public boolean isAllowItemDelete(DatasourceItem item) {
        return item != null && (hasDeletePermission || isOwner(item));
    }

    private boolean isOwner(DatasourceItem item) {
        return allowChangeToOwner && userId.equals(item.getNorranexUserId());
    }
}
