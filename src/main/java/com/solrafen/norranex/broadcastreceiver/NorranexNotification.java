/*
 * Wraps a NotificationCompat builder so callers can post and remove one notification under a fixed
 * ID. The nested Builder collects title, text, flags and actions. Its build() adds a sound from
 * the app's raw notification resource and hands everything to the private constructor, which sets
 * the small icon and looks up the NotificationManager. show() and cancel() both use that same ID,
 * and isShown reflects the last of those calls made through this object.
 */
package com.solrafen.norranex.broadcastreceiver;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.norranex_corp.time_reporting.R;

import java.util.concurrent.atomic.AtomicInteger;

public class NorranexNotification {
    private static final String TAG = NorranexNotification.class.getName();
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    private Context context;
    /**
     * Tracks only show and cancel calls made here; a user dismissal or auto-cancel on tap does not
     * reset it.
     */
    private boolean isShown;
    /**
     * show and cancel share this ID, so a second show replaces the existing notification instead
     * of adding another.
     */
    private int notificationID;

    private NorranexNotification(Context context, NotificationCompat.Builder builder, Integer notificationId) {
        this.isShown = false;
        this.context = context;
        this.mBuilder = builder;
        init(notificationId);
    }

    private void init(Integer notificationId) {
        // Null means setNotificationId was never called on the Builder.
        if (notificationId == null) {
            AtomicInteger notificationIdCounter = new AtomicInteger(0);
            this.notificationID = notificationIdCounter.incrementAndGet();
        } else {
            this.notificationID = notificationId;
        }
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Set during init, so every instance gets the app's icon.
        mBuilder.setSmallIcon(R.drawable.notification_icon);
    }

    public void show() {
        Log.d(TAG, "Show notification");
        // A fresh Notification is built from the builder on each call, and reposting under the
        // same ID updates the one on screen.
        mNotificationManager.notify(notificationID, mBuilder.build());
        isShown = true;
    }

    public void cancel() {
        Log.d(TAG, "Cancel notification");
        mNotificationManager.cancel(notificationID);
        isShown = false;
    }

    public boolean isShown() {
        return isShown;
    }

    public static class Builder {
        private Context context;
        private final NotificationCompat.Builder builder;
        /**
         * Boxed so that null can mark that no ID was chosen.
         */
        private Integer notificationId;

        public Builder(Context ctx) {
            this.context = ctx;
            builder = new NotificationCompat.Builder(ctx);
        }

        public Builder setTitle(String title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setMessage(String message) {
            builder.setContentText(message);
            return this;
        }

        public Builder ongoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder indeterminateProgress() {
            // Max 0, progress 0 and indeterminate true give an animated bar with no percentage.
            builder.setProgress(0, 0, true);
            return this;
        }

        public Builder addAction(NotificationCompat.Action action) {
            builder.addAction(action);
            return this;
        }

        public Builder dismissOnTap(boolean autocancel) {
            builder.setAutoCancel(autocancel);
            return this;
        }

        public Builder setNotificationId(int id) {
            notificationId = id;
            return this;
        }

        public NorranexNotification build() {
            // The sound URI names the raw resource notification in this app's package and is set
            // on every build() call.
            builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification"));
            return new NorranexNotification(context, builder, notificationId);
        }
    }
}
