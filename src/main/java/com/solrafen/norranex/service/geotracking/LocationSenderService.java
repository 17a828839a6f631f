/*
 * Runs on a worker thread for each intent posted by TrackingManager. The periodic write action and
 * the close action both first push stored locations through TrackingSynchronizer when the device
 * is online. A close action that carries a session id, start time and data source id also marks
 * that geotracking session closed on the data source. Any other action is only logged.
 */
package com.solrafen.norranex.service.geotracking;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.query.UpdateDataQuery;
import com.solrafen.norranex.utils.Utils;

/**
 * A service that process each {@link Intent} one at a time off the UI thread to
 * send user's coordinates to DataSource.
 */
public class LocationSenderService extends IntentService {
    private static final String TAG = LocationSenderService.class.getSimpleName();

    /**
     * These action and extra names must match the constants in TrackingManager that build the
     * intents.
     */
    private static final String ACTION_WRITE = "actionWrite";
    private static final String ACTION_CLOSE = "actionClose";
    private static final String ARG_SESSION_ID = "sessionId";
    private static final String ARG_START_TIME = "startTime";
    private static final String ARG_DATA_SOURCE_ID = "dataSourceId";

    /** Used to name the worker thread, important only for debugging. */
    public LocationSenderService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Started");
        String action = intent.getAction();
        if (ACTION_WRITE.equals(action) || ACTION_CLOSE.equals(action)) {
            // An offline run skips the upload without retrying; the next write or close intent
            // tries again.
            if (Utils.isConnected()) {
                TrackingSynchronizer.get().syncLocationToDynamoTable(this);
            } else {
                Log.i(TAG, "Cannot send coordinates. There is no connection to internet");
            }

            // A close intent missing any of the three extras still uploads but leaves the session
            // open.
            if (ACTION_CLOSE.equals(action) && intent.hasExtra(ARG_SESSION_ID) && intent.hasExtra(ARG_START_TIME) &&
                    intent.hasExtra(ARG_DATA_SOURCE_ID)) {
                String sessionId = intent.getStringExtra(ARG_SESSION_ID);
                String startTime = intent.getStringExtra(ARG_START_TIME);
                String id = intent.getStringExtra(ARG_DATA_SOURCE_ID);
                // The id arrives as a string; a non-numeric value throws NumberFormatException
                // here, outside the try in closeSessionId.
                int dataSourceId = Integer.parseInt(id);

                closeSessionId(sessionId, startTime, dataSourceId);
            }
        } else {
            Log.e(TAG, "Can't has action");
        }
    }

    /**
     * Builds the close-session query for this data source, start time and session and runs it
     * through the shared DataSourceManager; any failure is logged with the session id and not
     * rethrown.
     */
    private void closeSessionId(String sessionId, String startTime, int dataSourceId) {
        try {
            UpdateDataQuery closePrevSessionsQuery = DataSourceUtils.getCloseActiveGeotrackingSessionQuery(dataSourceId,
                    startTime, sessionId);
            DataSourceManager.getInstance().update(closePrevSessionsQuery);

        } catch (Exception e) {
            Log.e(TAG, "close sessionId = " + sessionId, e);
        }
    }

}
