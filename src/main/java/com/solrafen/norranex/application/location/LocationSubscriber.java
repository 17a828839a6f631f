/*
 * Passes each fix, and any terminal error, to every listener in the shared list, in list order.
 */
package com.solrafen.norranex.application.location;

import android.location.Location;

import java.util.List;

import rx.Subscriber;

class LocationSubscriber extends Subscriber<Location> {
    private final List<OnLocationUpdatedListener> listeners;

    public LocationSubscriber(List<OnLocationUpdatedListener> listeners) {
        this.listeners = listeners;
    }

    @Override
    public void onCompleted() {
        if (!isUnsubscribed())
            unsubscribe();
    }

    @Override
    public void onError(Throwable e) {
        for (OnLocationUpdatedListener locationUpdate : listeners) {
            locationUpdate.onError(e);
        }
        // Unsubscribing here leaves the provider with no live subscription, so the next
        // onStartUpdate subscribes again.
        if (!isUnsubscribed())
            unsubscribe();
    }

    @Override
    public void onNext(Location location) {
        for (OnLocationUpdatedListener locationUpdate : listeners) {
            locationUpdate.onLocationUpdated(location);
        }
    }
}
