package com.solrafen.norranex.ui.view.PDFForms.Security;

import com.solrafen.norranex.ui.view.PDFForms.PdfPermissions;

public class SecurityHandlersFactory {

    public static PasswordHandler getPasswordHandler() {
        // TODO implement more user-friendly case, now just show alert;
        return new PasswordHandlerNotSupported();
    }

    public static PermissionsHandler getPermissionsHandler(PdfPermissions permissions) {
        // TODO If there is any permission then deny editing for now.
        if (permissions.isAnythingPermitted()) {
            return new PermissionsHandlerDenyAll();
        } else {
            return new PermissionsHandlerAllowAll();
        }
    }
}
