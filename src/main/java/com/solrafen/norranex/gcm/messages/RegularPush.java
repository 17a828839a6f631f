/*
 * Turns an ordinary push bundle into a system notification. process ignores bundles without an
 * "id"; otherwise it passes the payload text, link and image address to sendNotification. That
 * method builds a notification that opens NotificationViewActivity with those values.
 */
package com.solrafen.norranex.gcm.messages;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.ui.activities.NotificationViewActivity;
import com.solrafen.norranex.utils.NotificationBuilder;
import com.solrafen.norranex.utils.Utils;

import java.util.Calendar;

class RegularPush implements PushMessage {

    private static final String TAG = RegularPush.class.getSimpleName();

    @Override
    public void process(Context context, Bundle data) {
        String id = data.getString("id");
        if (id != null) {

            // Missing payload, url or image fields become empty strings, so the activity always
            // receives non-null extras.
            String message = data.getString("payload", "");
            String url = data.getString("url", "");
            String imageUrl = data.getString("image", "");
            Log.i(TAG, "Notification received (new API): " + message + ", id: " + id + ", url: " + url + ", image: " + imageUrl);
            sendNotification(context, id, message, url, imageUrl);
        }
    }

    /**
     * Any failure while building or posting the notification is caught and logged, so it never
     * reaches the listener service.
     */
    private void sendNotification(Context context, String id, String msg, String webUrl, String imageUrl) {
        try {
            CharSequence tickerText = "Message Received";
            long when = System.currentTimeMillis();

            String packageName = context.getApplicationContext().getPackageName();
            String contentText = "Notification from "+ Utils.getApplicationName(context, packageName);
            Intent notificationView = new Intent(context, NotificationViewActivity.class);
            notificationView.putExtra("text", msg);
            notificationView.putExtra("id", id);
            notificationView.putExtra("url", webUrl);
            notificationView.putExtra("image", imageUrl);

            // The request code comes from the message id, so messages with different ids usually
            // get separate pending intents instead of overwriting one another's extras;
            // FLAG_ONE_SHOT lets each one be used once.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, id.hashCode(),
                    notificationView, PendingIntent.FLAG_ONE_SHOT);

            // The sound is the app's raw "notification" resource, addressed by an android.resource
            // URI built from the package name.
            Notification notification = NotificationBuilder.build(context, R.drawable.notification_icon, contentText, tickerText.toString(), msg,
                    Uri.parse("android.resource://"+packageName+"/raw/notification"),
                    when, pendingIntent, true);

            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id is the current millisecond within the second, 0 to 999, so a new notification
            // replaces a visible one only when those values coincide.
            int idForMess = Calendar.getInstance().get(Calendar.MILLISECOND);

            notificationManager.notify(idForMess, notification);
        } catch (Exception exc) {
            Log.e(TAG, "Create notification (new version): ", exc);
        }
    }


}
