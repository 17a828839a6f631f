/*
 * Registers the GCM broadcast receiver under the app's own class, passing every broadcast straight
 * to GcmReceiver unchanged.
 */
package com.solrafen.norranex.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GcmReceiver;

public class NorranexGcmReceiver extends GcmReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }
}
