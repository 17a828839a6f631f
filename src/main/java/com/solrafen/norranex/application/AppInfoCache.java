/*
 * Persists app info JSON per app key, each key in its own SharedPreferences file, together with a
 * last-update timestamp in epoch milliseconds. load returns only the stored JSON, or null when
 * nothing was stored.
 */
package com.solrafen.norranex.application;

import android.content.SharedPreferences;

import com.solrafen.norranex.preferences.PreferenceManager;

import java.util.Calendar;

public class AppInfoCache {
    public void store(String appInfoString, String appKey) {
        SharedPreferences appInfoPrefs = getAppInfoPreferences(appKey);
        String lastUpdateValue = formatLastUpdate(Calendar.getInstance());
        // Both values go through one editor, so apply writes them together.
        appInfoPrefs.edit()
                .putString("appInfo", appInfoString)
                .putString("lastUpdate", lastUpdateValue)
                .apply();
    }

    public String load(String appKey) {
        SharedPreferences appInfoPrefs = getAppInfoPreferences(appKey);
        String appInfoString = null;
        if (appInfoPrefs.contains("appInfo")) {
            appInfoString = appInfoPrefs.getString("appInfo", null);
        }
        return appInfoString;
    }

    private SharedPreferences getAppInfoPreferences(String appKey) {
        // Example: key "42_7" uses the preferences file "appInfoPref_42_7".
        return PreferenceManager.getSharedPreferences("appInfoPref" + '_' + appKey);
    }

    private String formatLastUpdate(Calendar calendar) {
        return String.valueOf(calendar.getTimeInMillis());
    }
}
