package com.solrafen.norranex.application;

import android.content.Context;
import android.content.Intent;

import com.solrafen.norranex.ui.activities.StartActivity;

/**
 * Starts the app anew from its start screen, which loads it with the given request.
 */
public class AppRestarter {

    /**
     * @return the intent that starts the app with the request (for startActivity or a PendingIntent)
     */
    public Intent forceStart(Context context, AppLoadRequest request) {
        Intent intent = new Intent(context, StartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        AppLoadRequest.putExtra(intent, request);
        return intent;
    }
}
