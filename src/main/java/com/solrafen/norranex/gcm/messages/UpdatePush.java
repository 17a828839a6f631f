/*
 * Handles a push announcing a new version of an app. process parses the app id, type and version,
 * picks the branch from the type, and acts only when the loaded app module has the same id. Dev
 * updates further require the signed-in user to own the app. When it acts, it posts a sticky
 * RefreshAppRequestEvent on the default EventBus and then shows a notification whose action
 * restarts the app on the chosen branch. Parse failures and other exceptions are logged, and the
 * message is dropped.
 */
package com.solrafen.norranex.gcm.messages;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.AppLoadRequest;
import com.solrafen.norranex.application.AppRestarter;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.application.configloader.ConfigVersion;
import com.solrafen.norranex.broadcastreceiver.NorranexNotification;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.utils.Utils;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class UpdatePush implements PushMessage  {

    private static final String TAG = UpdatePush.class.getSimpleName();

    @Override
    public void process(Context context, Bundle data) {

        try {
            // A missing appId parses to -1, while a missing or non-numeric appVersion throws
            // NumberFormatException, which is caught below.
            long appId = Long.parseLong(data.getString("appId", "-1"));
            String appType = data.getString("appType");
            ConfigVersion appVersion = new ConfigVersion(Long.parseLong(data.getString("appVersion")));
            
            // branch 0 for dev apps, 2 otherwise
            int branch = 2;
            if ("dev".equals(appType)) {
                branch = 0;
            }

            String appName = data.getString("appName", "");

            NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();

            // With no app module loaded, or a different app loaded, the push is ignored.
            if ( appModule != null ) {

                boolean currentApp = appModule.getAppId() == appId;

                if (currentApp) {
                    boolean isAppOwner = isAppOwner(appModule);

                    // Non-dev pushes reach every user of the current app; dev pushes reach only
                    // the owner.
                    if ( isAppOwner || branch == 2 ) {
                        sendEvent(appId, appVersion, branch, appName);
                        sendNotification(context, appId, appType, appVersion, branch, appName);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * True only when a logged-in user exists, a Config exists, and the user's ID as a string
     * equals the config's user id; e.g. ID 42 matches "42".
     */
    private boolean isAppOwner(NorranexAppModule appModule) {
        UserLoginInfo userInfo  = appModule.getUserCredentialsProvider().getUserInfo();
        if (userInfo != null) {
            Config config = appModule.getConfig();
            if (config != null) {
                String configUserId = config.getUserId();
                return String.valueOf(userInfo.getID()).equals(configUserId);
            }
        }
        return false;
    }

    private void sendNotification(Context context, long appId, String appType, ConfigVersion appVersion, int branch, String appName) {
        Log.d(TAG, String.format(Locale.getDefault(), "appId: %d App type: %s %s",appId, appType, appVersion));

        // A fixed notification id means a later update notification replaces an earlier one
        // instead of stacking.
        new NorranexNotification.Builder(context)
                .setNotificationId(982375102)
                .setTitle(Utils.getLocalString(context, "refreshNotificationAlertMessage", R.string.refreshNotificationAlertMessage, appName))
                .setMessage(Utils.getLocalString(context, "refreshNotificationDialogMessage", R.string.refreshNotificationDialogMessage, appName))
                .addAction(new NotificationCompat.Action(0, Utils.getLocalString(context, "okButton", R.string.okButton), createUpdateAppPendingIntent(context, appId, branch)))
                .dismissOnTap(true)
                .build()
                .show();
    }

    /**
     * Builds an update request for the given app and branch, marked with update state 1 and with
     * the branch already selected, and wraps the restart intent returned by AppRestarter.
     */
    private static PendingIntent createUpdateAppPendingIntent(Context context, long appId, int branch) {
        AppLoadRequest appUpdateRequest = new AppLoadRequest(appId, branch);
        appUpdateRequest.setUpdateState(1);
        appUpdateRequest.setBranchSelected(true);

        NorranexApplication application = (NorranexApplication) context.getApplicationContext();
        NorranexAppModule appModule = application.getAppModule();
        AppRestarter appRestarter = appModule.getAppRestarter();
        Intent intent = appRestarter.forceStart(context, appUpdateRequest);

        // Request code 0 with FLAG_CANCEL_CURRENT drops any earlier pending intent of this kind,
        // so the button carries the newest app and branch.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private void sendEvent(long appId, ConfigVersion appVersion, int branch, String appName) {
        EventBus eventBus = EventBus.getDefault();
        // Sticky posting keeps the last event, so a subscriber that registers after the push still
        // receives it.
        eventBus.postSticky(new BusMessages.RefreshAppRequestEvent(appId, branch, appVersion, appName));
    }
}
