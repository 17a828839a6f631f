package com.solrafen.norranex.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Gives the app's Facebook API. The Facebook sign-in service is not part of this build: its stand-in
 * does nothing remote.
 */
public final class FacebookApiFactory {

    private static final FacebookApi api = new NoFacebookApi();

    private FacebookApiFactory() {
    }

    public static FacebookApi getApi() {
        return api;
    }

    private static class NoFacebookApi implements FacebookApi {
        private static final String TAG = NoFacebookApi.class.getSimpleName();

        @Override
        public void init(Context applicationContext) {
            Log.i(TAG, "Facebook is not available in this build");
        }

        @Override
        public void activateApp(Context context) {
        }
    }
}
