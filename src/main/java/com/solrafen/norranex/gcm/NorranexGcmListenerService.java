/*
 * Receives GCM downstream messages and send errors. Each received message is handed to
 * GcmMessageHandler, and only the outcome is logged here, with a warning carrying the whole bundle
 * when no processor accepted it.
 */
package com.solrafen.norranex.gcm;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.solrafen.norranex.gcm.messages.GcmMessageHandler;

public class NorranexGcmListenerService extends GcmListenerService {

    private static final String TAG = NorranexGcmListenerService.class.getName();

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d(TAG, "GCM Message Receiver called from:" + from);

        // Returns false only when no processor matched the message's type.
        boolean messageProcessed = GcmMessageHandler.processMessage(this, from, data);

        if (!messageProcessed) {
            Log.w(TAG, "GCM message is not processed. " + data);
        }

    }

    @Override
    public void onSendError(String msgId, String error) {
        if (msgId == null)
            msgId = "";
        if (error == null)
            error = "";

        Log.d(TAG, "onRecoverableError: Id = " + msgId + ", error = " + error);
    }
}
