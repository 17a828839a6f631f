/*
 * Filter for location updates: a new fix passes only when LocationUtils rates it above the
 * location currently held in AppPrefs, so each check compares against the latest saved fix.
 */
package com.solrafen.norranex.application.location;

import android.location.Location;

import com.solrafen.norranex.preferences.AppPrefs;
import com.solrafen.norranex.preferences.PreferenceManager;
import com.solrafen.norranex.utils.LocationUtils;

import rx.functions.Func1;

class BetterLocation implements Func1<Location, Boolean> {
    @Override
    public Boolean call(Location location) {
        final AppPrefs appPrefs = PreferenceManager.getAppPrefs();
        final Location oldLocation = appPrefs.getCurrentLocation();
        return LocationUtils.isBetterLocation(location, oldLocation); // return true if new location is better
    }
}
