// Stand-in for the YouTube Android Player API's YouTubeInitializationResult (com.google.android.youtube.player, not served).
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Why a player could not start. The stand-in's players always start, so only the type is used.
 */
public enum YouTubeInitializationResult {

    SERVICE_MISSING;

    /**
     * Always false in this stub, unlike the YouTube API, where SERVICE_MISSING counts as user
     * recoverable.
     */
    public boolean isUserRecoverableError() {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage(name()).create();
    }
}
