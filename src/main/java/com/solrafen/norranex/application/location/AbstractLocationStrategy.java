/*
 * Keeps the current location, its address and the distance unit in the AppPrefs object from
 * PreferenceManager, so every subclass reads and writes the same stored values. Subclasses add
 * only how location is checked and updated.
 */
package com.solrafen.norranex.application.location;

import android.location.Address;
import android.location.Location;

import com.solrafen.norranex.preferences.AppPrefs;
import com.solrafen.norranex.preferences.PreferenceManager;

public abstract class AbstractLocationStrategy implements LocationStrategy {
    @Override
    public void initLocation(Location location, Address address) {
        final AppPrefs appPrefs = PreferenceManager.getAppPrefs();
        appPrefs.setCurrentLocation(location);
        appPrefs.setCurrentAddress(address);
    }

    @Override
    public Location getLocation() {
        final AppPrefs appPrefs = PreferenceManager.getAppPrefs();
        return appPrefs.getCurrentLocation();
    }

    @Override
    public Address getAddress() {
        final AppPrefs appPrefs = PreferenceManager.getAppPrefs();
        return appPrefs.getCurrentAddress();
    }

    public String getDistanceUnits() {
        final AppPrefs appPrefs = PreferenceManager.getAppPrefs();
        return appPrefs.getDistanceUnit();
    }

    public void setDistanceUnits(String distanceUnits) {
        final AppPrefs appPrefs = PreferenceManager.getAppPrefs();
        appPrefs.setDistanceUnit(distanceUnits);
    }
}
