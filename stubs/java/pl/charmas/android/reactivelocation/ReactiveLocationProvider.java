// Stand-in for the ReactiveLocationProvider library (pl.charmas.android.reactivelocation, not served): RxJava 1 Observables over android.location.LocationManager.
package pl.charmas.android.reactivelocation;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

/**
 * Location as Observables. Updates come from the provider that the request names (GPS for high
 * accuracy, else network), on the main thread, until the subscriber unsubscribes.
 */
public class ReactiveLocationProvider {

    private final Context context;

    public ReactiveLocationProvider(Context context) {
        this.context = context;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Emits each new location; never completes.
     */
    public Observable<Location> getUpdatedLocation(final LocationRequest request) {
        return Observable.create(new Observable.OnSubscribe<Location>() {
            @Override
            public void call(final Subscriber<? super Location> subscriber) {
                final LocationManager manager = locationManager();
                final android.location.LocationListener listener = new android.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(location);
                        }
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
                try {
                    // The library gets updates from the fused provider of Google Play services;
                    // this stub asks LocationManager for one provider instead, with the fastest
                    // interval as the minimum time and no minimum distance.
                    manager.requestLocationUpdates(request.getProvider(), request.getFastestInterval(), 0, listener,
                            Looper.getMainLooper());
                } catch (SecurityException | IllegalArgumentException e) {
                    subscriber.onError(e);
                    return;
                }
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        manager.removeUpdates(listener);
                    }
                }));
            }
        });
    }

    /**
     * Success when the providers of all the requests are on; otherwise "resolution required",
     * with the system's location settings screen as the resolution.
     */
    public Observable<LocationSettingsResult> checkLocationSettings(final LocationSettingsRequest settingsRequest) {
        return Observable.fromCallable(new Callable<LocationSettingsResult>() {
            @Override
            public LocationSettingsResult call() {
                // Unlike the library, which asks Google Play services and resolves with a
                // PendingIntent, this stub only checks that each named provider is on and resolves
                // with a plain Intent.
                LocationManager manager = locationManager();
                boolean satisfied = true;
                for (LocationRequest request : settingsRequest.getLocationRequests()) {
                    if (!manager.isProviderEnabled(request.getProvider())) {
                        satisfied = false;
                    }
                }
                Status status = satisfied
                        ? new Status(LocationSettingsStatusCodes.SUCCESS, null, null)
                        : new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location is off",
                                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                return new LocationSettingsResult(status);
            }
        });
    }
}
