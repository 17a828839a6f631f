package com.solrafen.norranex.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public final class NotificationBuilder {

    private static final String TAG = NotificationBuilder.class.getSimpleName();

    private NotificationBuilder() {
    }
    /**
     * Creates {@code Notification} by given parameters
     *
     * @param context    Context
     * @param iconId     icon resource id
     * @param title      title of notification
     * @param ticker     ticker of notification
     * @param message    message of notification
     * @param sound      sound of notification
     * @param whenShow   when show of notification
     * @param intent     Pending Intent for notification
     * @param autoCancel auto cancel flag of notification
     * @return notification instance
     */
    public static Notification build(
            Context context,
            int iconId,
            String title,
            String ticker,
            String message,
            Uri sound,
            long whenShow,
            PendingIntent intent,
            boolean autoCancel) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(ticker)
                .setSmallIcon(iconId)
                .setSound(sound)
                .setWhen(whenShow)
                .setAutoCancel(autoCancel);
        if (intent != null) {
            builder.setContentIntent(intent);
        }
        return builder.build();
    }

}
