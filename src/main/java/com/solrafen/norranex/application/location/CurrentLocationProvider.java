/*
 * Turns location updates from Google Play services into a stream that is delivered on the main
 * thread, and passes each fix to the registered listeners. The constructor builds one observable
 * from the settings. onStartUpdate subscribes to it with a LocationSubscriber that shares the
 * listener list, and onStopUpdate cancels that subscription.
 */
package com.solrafen.norranex.application.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CurrentLocationProvider {
    private static final String TAG = CurrentLocationProvider.class.getSimpleName();

    private final Context context;
    private final LocationProviderSettings settings;
    /**
     * The subscriber holds this same list, so listeners added or removed while updates run apply
     * from the next fix onward.
     */
    private List<OnLocationUpdatedListener> listeners = new ArrayList<>();

    private ReactiveLocationProvider locationProvider;
    private Subscription updatableLocationSubscription;
    private Observable<Location> locationUpdatesObservable;

    public CurrentLocationProvider(Context context) {
        this.context = context.getApplicationContext();

        settings = new LocationProviderSettings.Builder()
                .setUpdateInterval(60 * 1000)
                .setFastestUpdateInterval(30 * 1000)
                .build();
        init();
    }

    private void init() {
        locationProvider = new ReactiveLocationProvider(context);
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(settings.getRequestAccuracy())
                .setInterval(settings.getRequestUpdateInterval())
                .setFastestInterval(settings.getRequestFastestUpdateInterval());

        // Timeout sits before retry, so going longer than the max interval without a fix (120000
        // ms by default) is retried as well. With a retry count of 2, the request is resubscribed
        // up to twice before the error reaches the listeners.
        locationUpdatesObservable = locationProvider.getUpdatedLocation(locationRequest)
                .timeout(settings.getRequestMaxUpdateInterval(), TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .retry(settings.getRequestRetryCount())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public void onStartUpdate() {
        // Skipping while a live subscription exists avoids duplicate streams. After a stop or a
        // terminal error, a fresh subscriber is created.
        if (!isConnect()) {
            updatableLocationSubscription = locationUpdatesObservable
                    .subscribe(new LocationSubscriber(listeners));
        }
    }

    public void onStopUpdate() {
        if (isConnect())
            updatableLocationSubscription.unsubscribe();
    }

    private boolean isConnect() {
        return updatableLocationSubscription != null && !updatableLocationSubscription.isUnsubscribed();
    }

    public void addLocationUpdateListener(OnLocationUpdatedListener listener) {
        listeners.add(listener);
    }

    public void removeLocationUpdateListener(OnLocationUpdatedListener listener) {
        if (listener != null) {
            // Removes only the first equal entry, so a listener added twice stays registered once.
            int listenerIndex = listeners.indexOf(listener);
            if (listenerIndex >= 0) {
                listeners.remove(listenerIndex);
            }
        }

    }

}
