/*
 * Implementations deal with a protected document using a context, and report cancellation through
 * the callback.
 */
package com.solrafen.norranex.ui.view.PDFForms.Security;

import android.content.Context;

public interface PasswordHandler {
    void execute(Context context, Callback callback);
    interface Callback {
        void cancelled();
    }
}
