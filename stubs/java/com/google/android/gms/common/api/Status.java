// Stand-in for Google Play services' Status (com.google.android.gms.common.api, not able to run here): the outcome of a call.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;

/**
 * A status code (0 is success), a message, and, when the user can mend the problem, the screen to open for it.
 */
public final class Status {

    public static final int SUCCESS_CODE = 0;

    private final int statusCode;
    private final String statusMessage;
    private final Intent resolution;

    public Status(int statusCode, String statusMessage, Intent resolution) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean isSuccess() {
        return statusCode == SUCCESS_CODE;
    }

    /**
     * Opens the screen that mends the problem; its result comes to the activity's onActivityResult.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution == null) {
            return;
        }
        try {
            activity.startActivityForResult(resolution, requestCode);
        } catch (ActivityNotFoundException e) {
            throw new IntentSender.SendIntentException(e);
        }
    }
}
