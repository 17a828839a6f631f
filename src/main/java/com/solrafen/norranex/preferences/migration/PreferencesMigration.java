package com.solrafen.norranex.preferences.migration;

import android.content.Context;

import com.solrafen.norranex.preferences.VersionedPrefs;

/**
 * Brings preferences written by an older version of the app up to the current one.
 */
public interface PreferencesMigration<T extends VersionedPrefs> {

    void onUpgrade(T prefs, Context context, int oldVersion, int newVersion);
}
