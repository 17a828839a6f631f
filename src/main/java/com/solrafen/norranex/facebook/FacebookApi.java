package com.solrafen.norranex.facebook;

import android.content.Context;

/**
 * The Facebook SDK as the app uses it.
 */
public interface FacebookApi {

    void init(Context applicationContext);

    /**
     * Tells Facebook that the app was started (app events).
     */
    void activateApp(Context context);
}
