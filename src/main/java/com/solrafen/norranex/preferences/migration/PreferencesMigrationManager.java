package com.solrafen.norranex.preferences.migration;

import android.content.Context;

import com.solrafen.norranex.preferences.AppPrefs;
import com.solrafen.norranex.preferences.VersionedPrefs;

import java.util.Date;

/**
 * Gives the migration for a kind of preferences.
 */
public class PreferencesMigrationManager {

    private PreferencesMigrationManager() {
    }

    /**
     * @return the migration of the preferences, or null when their kind has none
     */
    @SuppressWarnings("unchecked")
    public static <T extends VersionedPrefs> PreferencesMigration<T> create(Context context, T prefs) {
        PreferencesMigration<T> result = null;
        if (prefs instanceof AppPrefs) {
            result = (PreferencesMigration<T>) new AppPrefsMigration();
        }
        return result;
    }

    /**
     * The free form submission count and its period start are also kept in a settings file that
     * survives clearing the app's preferences (AppPrefs' persistent settings). Preferences of an older
     * version may hold them only in the shared preferences: write them again so that both places have them.
     */
    private static class AppPrefsMigration implements PreferencesMigration<AppPrefs> {

        @Override
        public void onUpgrade(AppPrefs prefs, Context context, int oldVersion, int newVersion) {
            prefs.setFormSubmissionCount(prefs.getFormSubmissionCount());
            Date startPeriod = prefs.getFormSubmissionStartPeriod();
            if (startPeriod != null) {
                prefs.setFormSubmissionStartPeriod(startPeriod);
            }
        }
    }
}
