/*
 * Reacts to a broadcast by checking connectivity and, when online and the application config is
 * loaded, starting OfflineSubmitService with that service's own offline-submit action. The sticky
 * value delivered at registration is only logged, so registering alone never starts a submit.
 * Being offline or having no config only logs.
 */
package com.solrafen.norranex.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.service.OfflineSubmitService;
import com.solrafen.norranex.utils.Utils;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    private static final String TAG = ConnectivityChangeReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast()) {
            Log.i(TAG, "Initial sticky event");
        } else {
            boolean connected = Utils.isConnected();
            String offlineSubmitAction = OfflineSubmitService.getOfflineSubmitIntentAction(context);
            if (intent.getAction().equals(offlineSubmitAction))
                Log.i(TAG, "Starting offline submit by intent " + intent.getAction());

            if (connected) {
                Log.i(TAG, "Is online!");
                // With no config loaded the service is not started and the event is only logged.
                if (NorranexApplication.getConfig() == null) {
                    Log.e(TAG, "Config is null. Can not start submit pending data");
                } else {
                    Log.i(TAG, "Starting offline submit service");
                    Intent serviceIntent = new Intent(context, OfflineSubmitService.class);
                    // The service intent always carries the offline-submit action, whatever action
                    // the incoming broadcast had.
                    serviceIntent.setAction(offlineSubmitAction);
                    context.startService(serviceIntent);
                }
            } else
                Log.i(TAG, "Is offline!");
        }
    }
}
