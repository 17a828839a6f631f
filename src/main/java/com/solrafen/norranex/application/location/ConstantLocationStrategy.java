/*
 * Strategy for a fixed location: it asks for no permissions, never listens for updates and answers
 * with the stored location.
 */
package com.solrafen.norranex.application.location;

import android.location.Location;

import rx.Observable;

import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class ConstantLocationStrategy extends AbstractLocationStrategy {
    @Override
    public Observable<Boolean> checkLocation(RxPermissionDispatcherActivity activity) {
        return Observable.empty();
    }

    @Override
    public void subscribeToUpdates() {
        // do nothing
    }

    @Override
    public void unsubscribeToUpdates() {
        //do nothing
    }

    @Override
    public Observable<Location> singleUpdate() {
        return Observable.just(getLocation());
    }
}
