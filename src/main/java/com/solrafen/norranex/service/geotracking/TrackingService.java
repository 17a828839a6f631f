/*
 * Background service that owns a worker HandlerThread and a TrackingManager running on its looper.
 * onStartCommand maps the start, stop and check actions to message codes, and ServiceHandler
 * executes them on that thread in arrival order, off the main thread. Bound clients reach the same
 * manager through TrackingBinder as a TrackingClient. The manager's Listener callbacks move the
 * service in and out of the foreground with an ongoing notification.
 */
package com.solrafen.norranex.service.geotracking;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.utils.Utils;

/**
 * Service that runs in the background and gathers geographic locations.
 */
public class TrackingService extends Service implements TrackingClient,
        TrackingManager.Listener {
    public static final String ACTION_CHECK = "com.solrafen.norranex.ACTION.CHECK";
    public static final String ACTION_START = "com.solrafen.norranex.ACTION.START";
    public static final String ACTION_STOP = "com.solrafen.norranex.ACTION.STOP";

    private static final String TAG = TrackingService.class.getName();

    /**
     * Volatile so the values written in onCreate are visible to any thread that later reads them.
     */
    private volatile Looper looper;
    private volatile ServiceHandler serviceHandler;
    private final IBinder trackingBinder = new TrackingBinder();
    private TrackingManager trackingManager;
    private Notification notification;

    @Override
    public void onCreate() {
        super.onCreate();

        HandlerThread handlerThread = new HandlerThread(TAG + "_TrackingServiceHandlerThread");
        handlerThread.start();
        // Get the HandlerThread's Looper and use it for our Handler
        looper = handlerThread.getLooper();
        serviceHandler = new ServiceHandler(looper);

        // The manager gets the application context and the worker looper, which it hands to each
        // task for location updates.
        trackingManager = new TrackingManager(getApplicationContext(), looper);
        trackingManager.addListener(this);

        Log.d(TAG, "Service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Log.d(TAG, "onStartCommand");

            // what stays 0 for an unknown action or a missing required extra, and then no message
            // is posted.
            int what = 0;
            Object obj = null;

            String action = intent.getAction();
            if (ACTION_STOP.equals(action)) {
                if (intent.hasExtra("DATA_SOURCE_ID")) {
                    // The codes 100, 200 and 300 must match those ServiceHandler dispatches on.
                    what = 200;
                    obj = intent.getStringExtra("DATA_SOURCE_ID");
                } else {
                    Log.e(TAG, "Can't has dataSourceId");
                }
            } else if (ACTION_START.equals(action)) {
                if (TrackingSession.hasResult(intent)) {
                    what = 100;
                    obj = TrackingSession.extractResult(intent);
                } else {
                    Log.e(TAG, "Can't has TrackingSession");
                }
            } else if (ACTION_CHECK.equals(action)) {
                what = 300;
            }

            if (what != 0) {
                Message msg = serviceHandler.obtainMessage();
                msg.what = what;
                msg.arg1 = startId;
                msg.obj = obj;
                serviceHandler.sendMessage(msg);
            }
        }

        // Do not restart the service if it gets killed
        return START_NOT_STICKY;
    }

    /**
     * Handles start, stop and check commands on the worker thread.
     */
    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                // Invoking startCommand to process method (start).
                startCommand((TrackingSession) msg.obj);
            } else if (msg.what == 200) {
                // Invoking stopCommand to process method (stop).
                stopCommand((String) msg.obj);
            } else if (msg.what == 300) {
                // Invoking checkCommand to process method (check).
                checkCommand();
            } else {
                Log.e(TAG, "Unknown command: " + msg.what);
            }
        }
    }

    /**
     * Tracking starts when either fine or coarse location permission is granted; with neither, the
     * session is dropped after a log line.
     */
    private void startCommand(TrackingSession trackingSession) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager
                .PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.
                ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission denied.");
        } else {
            trackingManager.start(trackingSession);
        }
    }

    private void stopCommand(String dataSourceId) {
        trackingManager.stop(dataSourceId);
    }

    private void checkCommand() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return trackingBinder;
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Allow clients to rebind, in case they go away so service can clean
        // up.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "onRebind");
    }

    /**
     * Pending commands are dropped and the worker looper quit before the manager is torn down. The
     * listener is detached first, so no start or stop callback reaches the service while it is
     * being destroyed.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        serviceHandler.removeCallbacksAndMessages(null);
        looper.quit();

        trackingManager.removeListener();
        trackingManager.destroy();

        // Removes the notification even if onStop never ran.
        stopForeground(true);

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");

        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d(TAG, "onTrimMemory");

        super.onTrimMemory(level);
    }

    /**
     * A subclass of {@link Binder} that returns the client instance of
     * {@link TrackingService TrackingService} which implements
     * {@link TrackingClient TrackingClient} interface.
     */
    public class TrackingBinder extends Binder {
        public TrackingClient getService() {
            return TrackingService.this;
        }
    }

    /**
     * Forwards to the manager by data source id; note the argument order differs from
     * TrackingManager's methods.
     */
    @Override
    public boolean isTracked(String dataSourceId) {
        return trackingManager.isTracked(dataSourceId);
    }

    @Override
    public void addCallback(ServiceCallback callback, String dataSourceId) {
        trackingManager.addCallback(dataSourceId, callback);
    }

    @Override
    public void removeCallback(ServiceCallback callback, String dataSourceId) {
        trackingManager.removeCallback(dataSourceId, callback);
    }

    /**
     * Called by TrackingManager on every task start; showNotification builds only once.
     */
    @Override
    public void onStart() {
        showNotification();
    }

    /**
     * Called after the last task stops; clearing the field lets the next start post a fresh
     * notification.
     */
    @Override
    public void onStop() {
        stopForeground(true);
        notification = null;
    }

    /**
     * Builds only while no notification is held, so repeated onStart calls do not restart the
     * foreground state. FLAG_ONGOING_EVENT keeps it from being swiped away, and startForeground
     * always uses the same id, 248.
     */
    private void showNotification() {
        if (notification == null) {
            String packageName = getApplicationContext().getPackageName();
            CharSequence contentTitle = Utils.getApplicationName(this, packageName);
            String contentText = Utils.getLocalString("geotrackingIsTurnedOn", "Geotracking is turned on");
            notification = new Notification.Builder(this)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setSmallIcon(R.drawable.notification_icon)
                    .build();
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            startForeground(248, notification);
        }
    }
}
