package com.solrafen.norranex.application;

import android.content.Context;

/**
 * Push notifications of the app.
 */
public interface NotificationSupport {

    /**
     * Stops the notifications of the sender.
     */
    void unregister(Context context, String senderId);
}
