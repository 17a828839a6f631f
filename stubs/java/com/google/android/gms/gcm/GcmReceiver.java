// Stand-in for Google Cloud Messaging's GcmReceiver (com.google.android.gms.gcm, not able to run here): passes a received message to the app's listener service.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands a message broadcast on to the service of this app that handles the same action
 * (the app's GcmListenerService). Nothing broadcasts messages here unless a test or run does.
 */
public class GcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setComponent(null);
        service.setPackage(context.getPackageName());
        context.startService(service);
    }
}
