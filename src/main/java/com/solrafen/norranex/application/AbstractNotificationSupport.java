/*
 * Base for push notification support: unregister delegates to RegistrationIntentService, and
 * checkPlayServices lets subclasses test whether Google Play services are usable.
 */
package com.solrafen.norranex.application;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.solrafen.norranex.gcm.RegistrationIntentService;

public abstract class AbstractNotificationSupport implements NotificationSupport {

    @Override
    public void unregister(Context context, String senderId) {
        RegistrationIntentService.unregister(context, senderId);
    }

    protected final boolean checkPlayServices(Context context) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // Every result code other than SUCCESS yields false, and no resolution dialog is shown
        // here.
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
        return resultCode == ConnectionResult.SUCCESS;
    }

}
