/*
 * Loads an app in the background and reports the outcome as sticky EventBus events instead of
 * return values. onCreate starts a worker HandlerThread, and onStartCommand pulls an
 * AppLoadRequest out of the intent and queues it as a message to the handler on that thread. The
 * handler calls doLoad, which builds an AppLoader, prepares it, checks config updates, and then
 * either loads or posts an update request. A single looper serves every request, so requests run
 * one at a time in arrival order. onDestroy drops queued requests and quits the looper.
 */
package com.solrafen.norranex.application.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.solrafen.norranex.application.AppLoadRequest;
import com.solrafen.norranex.application.AppLoader;
import com.solrafen.norranex.application.AppLoaderFactoryImpl;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.application.configloader.ConfigUpdater;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.utils.Utils;

import org.greenrobot.eventbus.EventBus;

public class AppLoaderService extends Service {
    private static final String TAG = AppLoaderService.class.getSimpleName();

    private Looper handlerThreadLooper;
    private ServiceHandler serviceHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread handlerThread = new HandlerThread(TAG + "_Worker");
        handlerThread.start();
        // The looper must exist before the handler is built, because every message sent to
        // serviceHandler runs on this worker thread, not the main thread.
        handlerThreadLooper = handlerThread.getLooper();
        serviceHandler = new ServiceHandler(handlerThreadLooper);
        Log.i(TAG, "Service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utils.cancelNotification(this, 982375102);
        Log.i(TAG, "Service started");
        readFlags(flags);
        // A null intent or one without a request queues nothing, so no event is posted for that
        // start.
        if (intent == null) {
            Log.i(TAG, "Service started with null intent. Stop.");
        } else if (AppLoadRequest.hasResult(intent)) {
            AppLoadRequest loadRequest = AppLoadRequest.extractResult(intent);
            Log.i(TAG, "Load app request: " + loadRequest);
            Message msg = serviceHandler.obtainMessage();
            msg.what = 100;
            msg.arg1 = startId;
            msg.obj = loadRequest;
            serviceHandler.sendMessage(msg);
        } else {
            Log.i(TAG, "Service started with empty intent. Stop.");
        }
        // With START_NOT_STICKY the system does not recreate the service with a null intent after
        // killing it unless start requests are still pending.
        return START_NOT_STICKY;
    }

    private void doLoad(AppLoadRequest loadRequest) {
        Log.i(TAG, "Service run");
        AppLoader appLoader = new AppLoaderFactoryImpl().create(getApplicationContext(),
                NewNorranexRequestor.getSharedInstance(),
                loadRequest);
        try {
            appLoader.init();
            boolean prepareSuccess = true;
            // A request with a branch already selected skips prepareLoading. If prepareLoading
            // returns false, the method ends quietly with no event posted.
            if (!loadRequest.isBranchSelected()) {
                prepareSuccess = appLoader.prepareLoading();
            }
            if (prepareSuccess) {
                ConfigUpdater configUpdater = new ConfigUpdater(appLoader);
                configUpdater.checkUpdates();
                int updateState = loadRequest.getUpdateState();
                // update state 2 skips the update, 1 forces it
                if (!configUpdater.hasUpdate() || updateState == 2) {
                    startLoading(appLoader, false);
                } else if (configUpdater.needForceUpdate() || updateState == 1) {
                    startLoading(appLoader, true);
                } else {
                    fireUpdateAvailable(loadRequest);
                }
            }
        } catch (Exception e) {
            // Any exception from init, preparation, the update check or loading ends up here and
            // is posted as a sticky AppLoadError carrying the loader's module and its request.
            fireLoadError(appLoader, e);
        }
        Log.i(TAG, "doLoad finish");
    }

    void readFlags(int flags) {
        // Only logs the redelivery and retry bits; the flags do not change how the request is
        // handled.
        if ((flags & START_FLAG_REDELIVERY) == START_FLAG_REDELIVERY)
            Log.d(TAG, "START_FLAG_REDELIVERY");
        if ((flags & START_FLAG_RETRY) == START_FLAG_RETRY)
            Log.d(TAG, "START_FLAG_RETRY");
    }

    private void startLoading(AppLoader appLoader, boolean useRemotePrviders) throws Exception {
        // If load throws, no loaded event is posted and the exception goes to the catch in doLoad.
        appLoader.load(useRemotePrviders);
        fireAppLoaded(appLoader.getAppModule());
    }


    @Override
    public void onDestroy() {
        // Passing null removes every pending message, so requests that have not started yet are
        // discarded.
        serviceHandler.removeCallbacksAndMessages(null);
        handlerThreadLooper.quit();
        Log.i(TAG, "Service destroyed");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // ================= bus==============================

    private void fireLoadError(AppLoader appLoader, Exception e) {
        Log.e(TAG, e.getMessage(), e);
        // postSticky keeps the last event of this type, so a subscriber that registers after
        // loading ends still receives it.
        EventBus.getDefault().postSticky(new BusMessages.AppLoadError(
                appLoader.getAppModule(),
                appLoader.getAppModule().getAppLoadRequest(),
                e));
    }

    private void fireUpdateAvailable(AppLoadRequest request) {
        EventBus.getDefault().postSticky(new BusMessages.AppUpdateRequest(request));
    }

    private void fireAppLoaded(NorranexAppModule appModule) {
        EventBus.getDefault().postSticky(new BusMessages.AppLoadedMessage(appModule));
    }

    // ================= helpers ==============================
    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // 100 is the command code set in onStartCommand; any other code is only logged.
            if (msg.what == 100) {
                doLoad((AppLoadRequest) msg.obj);
            } else {
                Log.e(TAG, "Unknown command: " + msg.what);
            }
        }
    }

    public static void startService(Activity activity, AppLoadRequest request) {
        // Each call sends a new start request, and the running service queues it behind any load
        // already in progress.
        Intent serviceIntent = new Intent(activity.getApplicationContext(), AppLoaderService.class);
        AppLoadRequest.putExtra(serviceIntent, request);
        activity.startService(serviceIntent);
    }

    public static void stopService(Activity activity) {
        activity.stopService(new Intent(activity.getApplicationContext(), AppLoaderService.class));
    }

}
