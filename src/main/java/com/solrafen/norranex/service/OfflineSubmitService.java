/*
 * Runs one upload pass in three stages: location tracking sync, pending form submissions, then
 * pending data source queries, combining their boolean results into one outcome. A check-and-set
 * flag stops a second pass from starting while one is running, and the pass ends early without a
 * network connection or loaded config. A progress notification is built up front but only shown by
 * the form or query stage when it finds work; a final success or error notification is shown only
 * if that progress notification was shown.
 */
package com.solrafen.norranex.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.broadcastreceiver.NorranexNotification;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.database.DatasourceSynchronizer;
import com.solrafen.norranex.database.orm.FormSubmitTaskHelper;
import com.solrafen.norranex.database.orm.FormSubmitTaskRecord;
import com.solrafen.norranex.service.geotracking.TrackingSynchronizer;
import com.solrafen.norranex.submit.AsyncFormSubmit;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.ui.activities.FormSubmitResultsHandler;
import com.solrafen.norranex.ui.listeners.SharedReportListener;
import com.solrafen.norranex.ui.listeners.SilentReportListener;
import com.solrafen.norranex.utils.Utils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class OfflineSubmitService extends IntentService {

    private static final String TAG = OfflineSubmitService.class.getSimpleName();

    private static final String START_SYNCH_PENDING_QUERY = Utils.getLocalString("offlineDataSyncStarted", "Data sync is in progress");
    private static final String SYNCH_PENDING_QUERY_COMPLETED = Utils.getLocalString("offlineDataSyncFinished", "Data was successfully synced");
    private static final String SYNCH_PENDING_QUERY_ERROR = Utils.getLocalString("offlineDataSyncError", "Data sync failed");
    private Config config;
    private NorranexNotification notification;

    /**
     * Set by the check-and-set method and cleared on each exit of onHandleIntent after this call
     * claimed it.
     */
    private volatile boolean isSubmitInProgress = false;

    public OfflineSubmitService() {
        super(OfflineSubmitService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Returns false and claims the flag when it was free, so the early returns below must
        // clear it again.
        if (isSubmitInProgress()) {
            Log.i(TAG, "Submit is already in progress. Don't start another one.");
            return;
        } else if (!Utils.isConnected()){
            Log.i(TAG, "No Internet connection.");
            isSubmitInProgress = false;
            return;
        } else if (NorranexApplication.getConfig() == null) {
            Log.i(TAG, "Config is null. Can't sync offline data");
            isSubmitInProgress = false;
            return;
        } else {
            // Stored in a field because executePendingQueries builds its synchronizer from it
            // later in the same pass.
            config = NorranexApplication.getConfig();
        }

        String packageName = getApplicationContext().getPackageName();
        String appName = Utils.getApplicationName(this, packageName);

        //create START NOTIFICATION
        NorranexNotification.Builder notificationBuilder = new NorranexNotification.Builder(getApplicationContext())
                .indeterminateProgress()
                .ongoing(true)
                .setMessage(START_SYNCH_PENDING_QUERY)
                .setTitle(appName);
        notification = notificationBuilder.build();

        // Non-short-circuit &= means every stage runs even when an earlier one returned false; the
        // result is true only if all three succeed.
        boolean result = startSyncGeotracking();
        result &= startSubmitFormData();
        result &= startDatasourceSynchronization();

        // When no stage had work the progress notification was never shown, so the user gets no
        // completion message either.
        if (notification.isShown()) {
            //create SYNCH COMPLETED or SYNCH ERROR NOTIFICATION
            NorranexNotification.Builder builder = new NorranexNotification.Builder(this)
                    .setTitle(appName);

            if (result) {
                // On success the ongoing progress notification is cancelled before the completion
                // message replaces it.
                notification.cancel();
                builder.setMessage(SYNCH_PENDING_QUERY_COMPLETED);
            } else {
                builder.setMessage(SYNCH_PENDING_QUERY_ERROR);
            }
            notification = builder.build();
            notification.show();
        }
        isSubmitInProgress = false;
    }

    private boolean startSyncGeotracking() {
        return TrackingSynchronizer.get().syncLocationToDynamoTable(NorranexApplication.getContext());
    }

    private boolean startDatasourceSynchronization() {
        return executePendingQueries(NorranexApplication.getContext());
    }

    private boolean startSubmitFormData() {
        return submitOfflineData(NorranexApplication.getContext());
    }

    private synchronized boolean executePendingQueries(Context context) {
        boolean executeResult = true;
        Log.i(TAG, "executePendingQueries started");
        DatasourceSynchronizer synchronizer = new DatasourceSynchronizer(this, config);

        // With nothing pending this returns true without showing the notification.
        if (synchronizer.getCount() > 0) {
            if (!notification.isShown()) {
                notification.show();
            }
            executeResult = synchronizer.startSync();
        }
        return executeResult;
    }


    private synchronized boolean isSubmitInProgress() {
        if (!isSubmitInProgress) {
            isSubmitInProgress = true;
            return false;
        }
        return true;
    }

    private synchronized boolean submitOfflineData(Context context) {
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
        boolean result = true;
        try {
            List<FormSubmitTaskRecord> list = helper.getUnfinished();
            // An empty list counts as success; the finally block still closes the helper on this
            // early return.
            if (list.isEmpty()) {
                Log.i(TAG, "No items to submit!");
                return result;
            } else if (!notification.isShown()) {
                notification.show();
            }
            boolean isAllFinished = true;
            Log.i(TAG, "Items to submit: " + list.size());
            for (FormSubmitTaskRecord data : list) {
                Log.i(TAG, "submit started");
                SharedReportListener reportReceiver = new SilentReportListener(data.getFormValue());
                // Each submission is silent, reporting through a SilentReportListener built from
                // the record's form value.
                AsyncFormSubmit submitTask = new AsyncFormSubmit(context, data, true, reportReceiver) {
                    @Override
                    public void onFormSubmitted(List<ActionResult> results) {
                        Object message = FormSubmitResultsHandler.getEventBusMessage(results);
                        if (message!=null) {
                            // Posted sticky so a subscriber that registers after the submit
                            // finishes still receives the result.
                            EventBus.getDefault().postSticky(message);
                        }
                    }
                };

                // Blocking on get keeps submissions one at a time in list order on this service
                // thread.
                submitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
                Log.i(TAG, "data has been sent");
                // Read after the task completes; a single unfinished record makes the whole stage
                // report failure.
                isAllFinished &= data.isFinished();
            }
            if (!isAllFinished) {
                result = false;
            }

        } catch (Exception e) {
            // The result is only set false after the loop, so an exception here leaves it true.
            Log.e(TAG, e.getMessage(), e);
        } finally {
            helper.close();
        }
        return result;
    }

    public static String getOfflineSubmitIntentAction(Context context){
        // Built from the package name, so the action string differs for each installed application
        // package.
        String action = context.getApplicationContext().getPackageName() + ".custom.intent.OFFLINE_SUBMIT";
        Log.d(TAG, action);
        return  action;
    }


}
