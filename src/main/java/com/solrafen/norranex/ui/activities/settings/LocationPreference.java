/*
 * Shows which location the app uses as this preference's summary, read from the app preferences.
 * When the current-location flag is set, it shows the same title as the first row of
 * LocationSettingsActivity; otherwise it shows the saved current address as text.
 */
package com.solrafen.norranex.ui.activities.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.solrafen.norranex.preferences.AppPrefs;
import com.solrafen.norranex.preferences.PreferenceManager;
import com.solrafen.norranex.utils.LocationUtils;

/**
 * The location the app uses: the device's current one or a saved address (LocationSettingsActivity).
 */
public class LocationPreference extends Preference {

    public LocationPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LocationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocationPreference(Context context) {
        super(context);
    }

    /**
     * No constructor calls this, so the owner calls it to set or refresh the summary.
     */
    public void updateSummary() {
        AppPrefs appPrefs = PreferenceManager.getAppPrefs();
        if (appPrefs.getUseCurrentLocation()) {
            setSummary(LocationSettingsActivity.getCurrentLocationTitle());
        } else {
            setSummary(LocationUtils.addressToString(appPrefs.getCurrentAddress()));
        }
    }
}
