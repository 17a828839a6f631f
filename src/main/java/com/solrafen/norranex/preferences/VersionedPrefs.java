/*
 * Base for settings stores that record a schema version under "prefVersion" in their
 * SharedPreferences, so callers can compare it with getImplementationVersion and migrate.
 */
package com.solrafen.norranex.preferences;

import android.content.SharedPreferences;

import java.util.Locale;

public abstract class VersionedPrefs {

    int getCurrentVersion() {
        return getSharedPreferences().getInt("prefVersion", -1);
    }

    void setCurrentVersion(int version) {
        // commit writes synchronously, so the new version is on disk before the upgrade check
        // returns.
        getSharedPreferences().edit().putInt("prefVersion", version).commit();
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Old version: %d, newVersion: %d", getCurrentVersion(),
                getImplementationVersion());
    }

    protected abstract int getImplementationVersion();
    protected abstract SharedPreferences getSharedPreferences();
}
