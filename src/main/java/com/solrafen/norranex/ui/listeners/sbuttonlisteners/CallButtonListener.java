/*
 * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is needed;
 * Uri.fromParts encodes the number into a tel: URI.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The call button: opens the dialer with the button's phone number (CallButton).
 */
public class CallButtonListener implements Executor {

    private final Context context;
    private final String phoneNumber;

    public CallButtonListener(Context context, String phoneNumber) {
        this.context = context;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void execute() {
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null)));
    }
}
