/*
 * Coordinates location tracking tasks, one per data source id, held in a TrackingTaskUpdater. Once
 * the GoogleApiClient is connected, a new task starts location updates on the supplied looper and
 * a repeating alarm is scheduled to fire LocationSenderService's write action. Stopping a task
 * removes it and sends a close intent for its session; when the last task goes, the alarm is
 * cancelled and the Listener is told to stop. A disconnected client is connected on demand, and
 * onConnected then starts every queued task.
 */
package com.solrafen.norranex.service.geotracking;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;
import java.util.Map;

class TrackingManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        TrackingTask.RequestLocationCallback {
    /**
     * Lets the owner react when a task starts and when the last task ends.
     */
    interface Listener {
        /**
         * Interface method to handle a request of starting of service.
         */
        void onStart();

        /**
         * Interface method to handle a request of stopping of service.
         */
        void onStop();
    }

    private static final String TAG = TrackingManager.class.getName();

    /**
     * Must match LocationSenderService's constants, which read these intents.
     */
    private static final String ACTION_WRITE = "actionWrite";
    private static final String ACTION_CLOSE = "actionClose";
    private static final String ARG_SESSION_ID = "sessionId";
    private static final String ARG_START_TIME = "startTime";
    private static final String ARG_DATA_SOURCE_ID = "dataSourceId";

    /**
     * Held weakly; each use checks for null and skips sending intents or touching alarms once the
     * context is gone.
     */
    private final WeakReference<Context> contextWeakReference;
    private final Looper looper;

    private final Handler uiHandler;
    private TrackingTaskUpdater trackingTaskUpdater;

    private Listener listener;

    private GoogleApiClient googleApiClient;
    /**
     * The one repeating alarm shared by all tasks, with its interval in synchServerIntervalMillis;
     * null means none is scheduled.
     */
    private PendingIntent intentSendingToServer;
    private long synchServerIntervalMillis = 0;

    TrackingManager(Context context, Looper looper) {
        this.contextWeakReference = new WeakReference<>(context);
        this.looper = looper;

        // Main-thread handler given to TrackingTaskUpdater; destroy drops its pending messages.
        this.uiHandler = new Handler(Looper.getMainLooper());
        this.trackingTaskUpdater = new TrackingTaskUpdater(uiHandler);

        this.googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    public Listener removeListener() {
        listener = null;
        return listener;
    }

    public void addListener(Listener l) {
        listener = l;
    }

    /**
     * A data source that already has a task is ignored, so repeated starts never create a second
     * task.
     */
    void start(TrackingSession trackingSession) {
        String dataSourceId = trackingSession.getDataSourceId();
        boolean isContains = trackingTaskUpdater.containsTask(dataSourceId);

        if (!isContains) {
            TrackingTask task = new TrackingTask(contextWeakReference.get(), trackingSession, this);
            trackingTaskUpdater.addTask(task);
            start(task);
        }
    }

    void stop(String dataSourceId) {
        TrackingTask task = trackingTaskUpdater.getTask(dataSourceId);
        if (task != null) {
            stop(task);
        }
    }

    boolean isTracked(String dataSourceId) {
        return trackingTaskUpdater.containsTask(dataSourceId);
    }

    void addCallback(String dataSourceId, ServiceCallback callback) {
        trackingTaskUpdater.registerCallback(dataSourceId, callback);
    }

    void removeCallback(String dataSourceId, ServiceCallback callback) {
        trackingTaskUpdater.unregisterCallback(dataSourceId, callback);
    }

    /**
     * Drops callbacks, tasks and pending messages, cancels the sending alarm, then detaches and
     * disconnects the client; googleApiClient is null afterwards, so the manager cannot be started
     * again.
     */
    void destroy() {
        trackingTaskUpdater.clearCallbacks();
        trackingTaskUpdater.clearTasks();
        uiHandler.removeCallbacksAndMessages(null);
        // Stop periodical sender
        stopSendingToServer();
        if (googleApiClient != null) {
            googleApiClient.unregisterConnectionCallbacks(this);
            googleApiClient.unregisterConnectionFailedListener(this);
            googleApiClient.disconnect();
            googleApiClient = null;
        }
    }

    /**
     * The close intent carries the session id, start time and data source id so
     * LocationSenderService can upload the last locations and close that session.
     */
    private void stop(TrackingTask task) {
        task.stopTracking(googleApiClient);
        trackingTaskUpdater.removeTask(task.getDataSourceId());

        Context context = contextWeakReference.get();
        if (context != null) {
            // Closing the task's session
            Intent sendIntent = new Intent(context, LocationSenderService.class);
            sendIntent.setAction(ACTION_CLOSE);
            sendIntent.putExtra(ARG_SESSION_ID, task.getSessionId());
            sendIntent.putExtra(ARG_START_TIME, task.getStartTime());
            sendIntent.putExtra(ARG_DATA_SOURCE_ID, task.getDataSourceId());
            context.startService(sendIntent);

        }

        // Only removing the last task cancels the shared alarm and notifies the listener.
        if(trackingTaskUpdater.isEmptyTask()) {
            stopSendingToServer();

            if (listener != null) {
                listener.onStop();
            }
        }
    }

    /**
     * The listener is notified on every call, even before a connection exists. Without a
     * connection the task stays queued until onConnected; the isRunning check keeps a reconnect
     * from starting a running task twice.
     */
    private void start(TrackingTask task) {
        if (listener != null) {
            listener.onStart();
        }

        if (googleApiClient.isConnected()) {
            if (!task.isRunning()) {
                task.startTracking(googleApiClient, looper);

                long intervalMillis = task.getSynchServerIntervalMillis();
                startSendingToServer(intervalMillis);
            }
        } else {
            Log.d(TAG, "No client connected. Requesting connection.");
            googleApiClient.connect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "Connected to Google Play Services");
        Map<String, TrackingTask> tasksMap = trackingTaskUpdater.getTasks();
        for (TrackingTask task : tasksMap.values()) {
            start(task);
        }
    }

    /**
     * Reconnects at once; onConnected then calls start for every task.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "Connection suspended");
        googleApiClient.connect();
    }

    /**
     * Ending every task sends their close intents and, after the last one, cancels the alarm and
     * stops the listener.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());

        Map<String, TrackingTask> tasks = trackingTaskUpdater.getTasks();
        for (TrackingTask t : tasks.values()) {
            stop(t);
        }
    }

    /**
     * Called by a task whose location request could not be added; only that data source is
     * stopped.
     */
    @Override
    public void onStop(String statusMessage, String dataSourceId) {
        Log.e(TAG, "Error adding the LocationApi: " + statusMessage);
        stop(dataSourceId);
    }

    @Override
    public void onError(Exception e, String dataSourceId) {
        Log.e(TAG, e.getMessage(), e);
    }

    /**
     * Keeps the shortest interval across tasks. Example: with an alarm at 60000 ms, a task asking
     * 30000 ms cancels it and reschedules at 30000, while one asking 120000 leaves it at 60000.
     * The first trigger is the current time, so a send runs right after scheduling.
     */
    private void startSendingToServer(long synchInterval) {
        Context context = contextWeakReference.get();
        if (context != null) {
            // Stop previous
            if (intentSendingToServer != null) {
                if (synchInterval >= synchServerIntervalMillis) {
                    return;
                }

                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(intentSendingToServer);
                intentSendingToServer.cancel();
            }

            // Start Alarm
            synchServerIntervalMillis = synchInterval;
            Intent sendIntent = new Intent(context, LocationSenderService.class);
            sendIntent.setAction(ACTION_WRITE);
            // Request code 0 with FLAG_UPDATE_CURRENT gives one PendingIntent for this service and
            // action.
            intentSendingToServer = PendingIntent.getService(context, 0, sendIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                    synchServerIntervalMillis, intentSendingToServer);
        }
    }

    private void stopSendingToServer() {
        Context context = contextWeakReference.get();
        if (context != null) {
            if (intentSendingToServer != null) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(intentSendingToServer);
                intentSendingToServer.cancel();

                // Clearing the field lets the next startSendingToServer schedule afresh whatever
                // the old interval was.
                intentSendingToServer = null;
            }
        }
    }

}
