// Stand-in for Google Play services' InstanceID (com.google.android.gms.iid, not able to run here): ids and tokens made and kept on the device.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * The app's instance id and its tokens, made from random UUIDs and kept in the app's
 * SharedPreferences, so they stay the same until deleted.
 */
public final class InstanceID {

    private static final String PREFS = "com.google.android.gms.iid";
    private static final String KEY_ID = "id";

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getId() {
        return getOrMake(KEY_ID, "");
    }

    /**
     * The token that lets authorizedEntity (a GCM sender id) send to this app in the scope.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        return getOrMake(tokenKey(authorizedEntity, scope), getId() + ":");
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        synchronized (InstanceID.class) {
            prefs.edit().remove(tokenKey(authorizedEntity, scope)).commit();
        }
    }

    private String getOrMake(String key, String prefix) {
        synchronized (InstanceID.class) {
            String value = prefs.getString(key, null);
            if (value == null) {
                value = prefix + UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(key, value).commit();
            }
            return value;
        }
    }

    private static String tokenKey(String authorizedEntity, String scope) {
        return "token|" + authorizedEntity + "|" + scope;
    }
}
