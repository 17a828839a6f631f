// Stand-in for Google Play services' FusedLocationProviderApi (com.google.android.gms.location, not able to run here): hands on to android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Fused location over the platform's LocationManager: updates come from the GPS provider for
 * high accuracy requests, else from the network provider.
 */
public final class FusedLocationProviderApi {

    private static final int ERROR = 13;

    private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

    FusedLocationProviderApi() {
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The newest of the GPS and network providers' last known locations, or null.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                       final LocationListener listener, Looper looper) {
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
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
            // Only the fastest interval reaches LocationManager, as its minimum time between
            // updates, and the interval is ignored; Play services uses the interval as the
            // preferred update rate.
            locationManager(client).requestLocationUpdates(request.getProvider(), request.getFastestInterval(), 0,
                    platformListener, looper);
        } catch (SecurityException | IllegalArgumentException e) {
            // Play services throws SecurityException when location permission is missing; this
            // stub returns an error status instead.
            return new PendingResult<>(new Status(ERROR, e.getMessage(), null));
        }
        synchronized (registered) {
            android.location.LocationListener previous = registered.put(listener, platformListener);
            if (previous != null) {
                locationManager(client).removeUpdates(previous);
            }
        }
        return new PendingResult<>(new Status(Status.SUCCESS_CODE, null, null));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platformListener;
        synchronized (registered) {
            platformListener = registered.remove(listener);
        }
        if (platformListener != null) {
            locationManager(client).removeUpdates(platformListener);
        }
        return new PendingResult<>(new Status(Status.SUCCESS_CODE, null, null));
    }
}
