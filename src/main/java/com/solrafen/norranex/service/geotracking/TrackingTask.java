/*
 * Connects one TrackingSession to fused location updates and stores each fix as a row in the local
 * database, where TrackingSynchronizer later uploads it. startTracking stores the last known
 * location right away, then requests high-accuracy updates at the session interval on the given
 * Looper. Each fix is copied onto a GeotrackingLocationRecord together with the session's
 * identifiers and data mapping. Failures are reported through RequestLocationCallback under the
 * session's data source id. The Context is held only weakly, so fixes arriving after it has been
 * collected are dropped.
 */
package com.solrafen.norranex.service.geotracking;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.solrafen.norranex.database.orm.GeotrackingLocationHelper;
import com.solrafen.norranex.database.orm.GeotrackingLocationRecord;

import java.lang.ref.WeakReference;
import java.sql.SQLException;

class TrackingTask implements ResultCallback<Status>, LocationListener {
    private static final String TAG = TrackingTask.class.getName();
    private final RequestLocationCallback requestLocationCallback;
    private final TrackingSession trackingSession;
    /**
     * Held weakly so the task does not keep the Context alive. onLocationChanged ignores fixes
     * once it has been cleared.
     */
    private final WeakReference<Context> contextWeakReference;
    /**
     * Set at the start of startTracking, before the request is attempted. stopTracking checks it
     * before removing updates.
     */
    private boolean isRunning = false;

    TrackingTask(Context context, TrackingSession trackingSession,
                 RequestLocationCallback requestLocationCallback) {
        this.contextWeakReference = new WeakReference<>(context);
        this.trackingSession = trackingSession;
        this.requestLocationCallback = requestLocationCallback;
    }

    String getDataSourceId() {
        return trackingSession.getDataSourceId();
    }

    String getSessionId() {
        return trackingSession.getSessionId();
    }

    String getStartTime() {
        return trackingSession.getStartTime();
    }

    long getSynchServerIntervalMillis() {
        return trackingSession.getSynchServerIntervalMillis();
    }

    boolean isRunning() {
        return isRunning;
    }

    void startTracking(GoogleApiClient googleApiClient, Looper looper) {
        isRunning = true;
        // The fastest and the normal interval are both the session interval, so a value of 10000
        // asks for about one fix every ten seconds.
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(trackingSession.getIntervalUpdateMillis())
                .setInterval(trackingSession.getIntervalUpdateMillis());
        try {
            // The last known location may be null, and onLocationChanged ignores a null location.
            Location current = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            onLocationChanged(current);
            // The outcome of registering for updates is delivered to onResult.
            LocationServices.FusedLocationApi.
                    requestLocationUpdates(googleApiClient, locationRequest, this, looper).
                    setResultCallback(this);
        } catch (Exception ex) {
            requestLocationCallback.onError(ex, getDataSourceId());
        }
    }

    /**
     * Does nothing when not running, so calling it twice removes updates only once.
     */
    void stopTracking(GoogleApiClient googleApiClient) {
        if (isRunning) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            isRunning = false;
        }
    }

    @Override
    public void onResult(Status status) {
        // Only unsuccessful results are reported, as onStop with the status message.
        if (!status.isSuccess()) {
            requestLocationCallback.onStop(getDataSourceId(),
                    status.getStatusMessage());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Context context = contextWeakReference.get();
        // Nothing is stored when the Context has been collected or the location is null.
        if (context != null && location != null) {
            GeotrackingLocationHelper helper = new GeotrackingLocationHelper(context);
            try {
                GeotrackingLocationRecord record = new GeotrackingLocationRecord();
                // Session fields go onto each record so that every row carries its own table name
                // and mapping for the upload.
                record.setSessionId(trackingSession.getSessionId());
                record.setDynamoTableName(trackingSession.getDynamoTableName());
                record.setUserId(trackingSession.getUserId());
                record.setDataSourceId(trackingSession.getDataSourceId());
                record.setDataMapping(trackingSession.getDataMapping());
                record.setSpeed(location.getSpeed());
                record.setLatitude(location.getLatitude());
                record.setLongitude(location.getLongitude());
                record.setAccuracy(location.getAccuracy());
                record.setUtcTime(location.getTime());

                helper.insert(record);
            } catch (SQLException ex) {
                Log.e(TAG, "Cannot write to database", ex);
            } finally {
                helper.close();
            }
        }
    }

    /**
     * onError receives exceptions thrown while starting tracking, and onStop receives unsuccessful
     * update-registration results.
     */
    interface RequestLocationCallback {
        void onError(Exception ex, String dataSourceId);
        void onStop(String dataSourceId, String description);
    }
}
