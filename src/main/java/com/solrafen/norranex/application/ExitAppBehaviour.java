package com.solrafen.norranex.application;

import android.app.Activity;

/**
 * What Back does on the first form of a tab ("Close the app").
 */
public class ExitAppBehaviour {

    public void exit(Activity activity) {
        activity.finish();
    }
}
