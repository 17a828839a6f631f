/*
 * Picks a PushMessage processor from a GCM bundle's "type" field and runs it, reporting whether a
 * processor was found.
 */
package com.solrafen.norranex.gcm.messages;

import android.content.Context;
import android.os.Bundle;

public class GcmMessageHandler {

    public static boolean processMessage(Context context, String from, Bundle data) {
        PushMessage messageProcessor = getMessageProcessor(from, data);

        if (messageProcessor != null) {
            messageProcessor.process(context, data);
            return true;
        }

        return false;
    }

    private static PushMessage getMessageProcessor(String from, Bundle data) {

        final String type = data.getString("type", "");

        // "service" messages are resolved by their "serviceType", and a null result makes
        // processMessage return false. Any other or absent type becomes a RegularPush, so those
        // messages always report true.
        switch (type) {
            case "service":
                String serviceName = data.getString("serviceType");
                return ServiceMessages.fromType(serviceName);
            default:
                return new RegularPush();
        }
    }

}
