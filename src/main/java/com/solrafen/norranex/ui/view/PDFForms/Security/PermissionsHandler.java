/*
 * Implementations judge a PdfPermissions value with a context and give their verdict by calling
 * allow or deny on the callback.
 */
package com.solrafen.norranex.ui.view.PDFForms.Security;

import android.content.Context;

import com.solrafen.norranex.ui.view.PDFForms.PdfPermissions;

public interface PermissionsHandler {
    void execute(Context context, PdfPermissions permissions, Callback callback);

    interface Callback {
        void allow();
        void deny();
    }
}
