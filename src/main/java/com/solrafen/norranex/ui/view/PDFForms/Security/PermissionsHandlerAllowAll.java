/*
 * Grants everything: execute ignores the context and the permissions and calls allow at once,
 * never deny.
 */
package com.solrafen.norranex.ui.view.PDFForms.Security;

import android.content.Context;

import com.solrafen.norranex.ui.view.PDFForms.PdfPermissions;

public class PermissionsHandlerAllowAll implements PermissionsHandler {
    @Override
    public void execute(Context context, PdfPermissions permissions, Callback callback) {
        // There is no null check, so a null callback throws NullPointerException here.
        callback.allow();
    }
}
