/*
 * Contract shared by both strategies: checkLocation asks for what location access needs, subscribe
 * and unsubscribe start and stop continuous updates, singleUpdate gives one fix, and the getters
 * read stored state.
 */
package com.solrafen.norranex.application.location;

import android.location.Address;
import android.location.Location;

import rx.Observable;

import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public interface LocationStrategy {
    Observable<Boolean> checkLocation(RxPermissionDispatcherActivity activity);

    void initLocation(Location location, Address address);

    void subscribeToUpdates();

    void unsubscribeToUpdates();

    Location getLocation();

    Address getAddress();

    String getDistanceUnits();

    void setDistanceUnits(String distanceUnit);

    Observable<Location> singleUpdate();
}
