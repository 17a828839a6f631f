/*
 * Sends batches of user action strings to the server, keeping them in a local table when offline
 * or when the post fails. Callers enqueue a batch through startActionSendActivity, and
 * onHandleIntent unpacks it from the intent extra. When online, actions previously stored in the
 * table are appended to the new batch, the table is cleared, and the combined list is posted in
 * one request; if that post throws an IOException, the combined list is written back to the table.
 */
package com.solrafen.norranex.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.UserCredentialsProvider;
import com.solrafen.norranex.database.orm.UserActionsRecord;
import com.solrafen.norranex.database.orm.UserActionsTableHelper;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.utils.Utils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UserActivitySenderService extends IntentService {

    private static final String TAG = UserActivitySenderService.class.getSimpleName();


    public static final String ACTION_PREFIX = UserActivitySenderService.class.getName();
    private static final String ACTION_SEND_ACTIVITY = ACTION_PREFIX + ".action.sendActivity";
    private static final String SEND_ACTIVITY_EXTRA = ACTION_PREFIX + ".extra.activity";

    public UserActivitySenderService() {
        super("UserActivitySenderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or one with another action is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SEND_ACTIVITY.equals(action)) {
                final ArrayList<String> param = intent.getStringArrayListExtra(SEND_ACTIVITY_EXTRA);
                preformSendActivity(param);
            }
        }
    }

    private void preformSendActivity(ArrayList<String> userActivity) {
        if (!Utils.isConnected()) {
            storeInfoToDatabase(userActivity);
        } else {
            // Copying keeps the extra's list unchanged; new actions come first, followed by the
            // stored ones.
            List<String> fullUserActivity = new ArrayList<>(userActivity);
            // The table is cleared as soon as it is read, before posting, so the catch below must
            // store the combined list again to keep stored actions.
            addStoredInfoFromDatabase(fullUserActivity);
            Log.v(TAG, "Sending user actions:\n" + StringUtils.join(fullUserActivity, "\n"));
            NewNorranexRequestor requestor = NewNorranexRequestor.getSharedInstance();
            try {
                UserCredentialsProvider userCredentialsProvider = NorranexApplication.getInstance().getAppModule().getUserCredentialsProvider();
                // Actions are joined with commas for the request; the newline join above is only
                // for the log.
                requestor.postActions(StringUtils.join(fullUserActivity, ","), userCredentialsProvider.getUserInfo().getID());
            } catch (IOException e) {
                Log.e(TAG, "User actions not sent due to error. They will be stored in database");
                storeInfoToDatabase(fullUserActivity);
            }
        }
    }

    private void addStoredInfoFromDatabase(List<String> userActivity) {
        UserActionsTableHelper helper = UserActionsTableHelper.getHelper(this);
        try {
            List<UserActionsRecord> userActionsRecords = helper.selectAll();
            for (UserActionsRecord record : userActionsRecords) {
                userActivity.add(record.getUserAction());
            }
            // Clearing happens only after every record was read; if the select throws, the table
            // is left as it was.
            helper.clear();
        } catch (SQLException e) {
            Log.e(TAG, "Error while retrieving stored user action from database", e);
        } finally {
            helper.close();
        }
    }

    private void storeInfoToDatabase(List<String> userActivity) {
        UserActionsTableHelper helper = UserActionsTableHelper.getHelper(this);
        try {
            helper.addAll(userActivity);
        } catch (Exception e) {
            // A failed store is only logged, so those actions are dropped.
            Log.e(TAG, "Can't store user action to database", e);
        } finally {
            helper.close();
        }
    }

    public static void startActionSendActivity(Context context, List<String> actions) {
        Intent intent = new Intent(context, UserActivitySenderService.class);
        intent.setAction(ACTION_SEND_ACTIVITY);

        // Copied into an ArrayList because the string-list extra requires that type, whatever List
        // the caller passed.
        intent.putStringArrayListExtra(SEND_ACTIVITY_EXTRA, new ArrayList<>(actions));
        context.startService(intent);
    }


}
