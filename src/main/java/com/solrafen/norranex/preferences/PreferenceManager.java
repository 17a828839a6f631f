/*
 * Static access point to settings. It caches one AppPrefs, keyed by the current app's database id
 * from the application config. The cached instance is rebuilt whenever that key changes, and each
 * rebuild checks the stored preference version and runs a migration when the version is older. It
 * also hands out raw SharedPreferences whose contents are wiped unless they carry preference
 * version 3.
 */
package com.solrafen.norranex.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.preferences.migration.PreferencesMigration;
import com.solrafen.norranex.preferences.migration.PreferencesMigrationManager;

public class PreferenceManager {

    private final static String TAG = PreferenceManager.class.getSimpleName();
    private static SharedPreferences appSettings;
    private static AppPrefs appPrefs = null;

    private PreferenceManager() {
    }

    public static AppPrefs getAppPrefs() {
        return getAppPrefs(getAppPrefsKey());
    }

    /**
     * Locking on AppPrefs.class makes the check-and-rebuild atomic, so two threads cannot build
     * and migrate separate instances for the same key.
     */
    private static AppPrefs getAppPrefs(String appKey) {
        synchronized (AppPrefs.class) {
            if (appPrefs == null || !appPrefs.getKey().equals(appKey)) {
                appPrefs = new AppPrefs(NorranexApplication.getContext(), appKey);
                checkVersionAndUpgrade(appPrefs);
            }
        }
        return appPrefs;
    }

    /**
     * Stored version -1 means no version was ever written, so nothing is migrated or stamped.
     * Example: stored 2, implementation 4 runs onUpgrade(2, 4), then writes 4. The new version is
     * written even when no migration exists.
     */
    private static <T extends VersionedPrefs> void checkVersionAndUpgrade(T prefs) {
        int currentVersion = prefs.getCurrentVersion();
        Log.d(TAG, prefs.toString());
        if (currentVersion != -1 && currentVersion < prefs.getImplementationVersion()) {
            PreferencesMigration<T> migration = PreferencesMigrationManager.create(NorranexApplication.getContext(), prefs);
            if (migration != null) {
                migration.onUpgrade(prefs, NorranexApplication.getContext(), currentVersion, prefs.getImplementationVersion());
            }
            prefs.setCurrentVersion(prefs.getImplementationVersion());
        }
    }

    /**
     * With no config the key is "", so AppPrefs uses the file named "appInfo".
     */
    private static String getAppPrefsKey() {
        Config config = NorranexApplication.getConfig();
        return config == null ? "" : getAppPrefsKey(config.getAppDbId());
    }

    private static String getAppPrefsKey(int appId) {
        return String.valueOf(appId);
    }

    /**
     * Any file without prefVersion equal to 3 has all its entries cleared before use, then gets 3
     * written.
     */
    @Deprecated
    public static SharedPreferences getSharedPreferences(String name) {
        SharedPreferences settings = NorranexApplication.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        if (!settings.contains("prefVersion") || settings.getInt("prefVersion", -1) != 3) {
            settings.edit().clear().putInt("prefVersion", 3).apply();
        }
        return settings;
    }

    public static SharedPreferences getConfigStoragePreferences(String appKey) {
        return getSharedPreferences("appconfig-" + appKey);
    }

    /**
     * Clears only the appSettings field under the PreferenceManager.class lock; the cached
     * AppPrefs is left as it is.
     */
    public static void resetCache() {
        synchronized (PreferenceManager.class) {
            appSettings = null;
        }
    }
}
