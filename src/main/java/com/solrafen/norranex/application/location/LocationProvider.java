/*
 * Holds the single process-wide LocationStrategy, chosen by the use-current-location preference:
 * live device tracking or the fixed stored location.
 */
package com.solrafen.norranex.application.location;

import android.content.Context;

import com.solrafen.norranex.preferences.AppPrefs;
import com.solrafen.norranex.preferences.PreferenceManager;

public class LocationProvider {

    private static LocationStrategy STRATEGY;

    /**
     * Must run before getStrategy; calling it again replaces the strategy.
     */
    public static synchronized void init(Context context) {
        final AppPrefs appPrefs = PreferenceManager.getAppPrefs();
        STRATEGY = appPrefs.getUseCurrentLocation() ? new SavedCurrentLocationStrategy(context) : new ConstantLocationStrategy();
    }

    public static LocationStrategy getStrategy() {
        // Throws instead of returning null, so a missed init fails at first use.
        if (STRATEGY == null) {
            synchronized (LocationStrategy.class) {
                if (STRATEGY == null) {
                    throw new IllegalStateException("LocationStrategy is not initialized. Call init first");
                }
            }
        }
        return STRATEGY;
    }
}
