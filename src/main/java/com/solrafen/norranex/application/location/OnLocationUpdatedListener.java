/*
 * Callback pair that receives each location fix or the error that ends updates.
 */
package com.solrafen.norranex.application.location;

import android.location.Location;

public interface OnLocationUpdatedListener {
    void onLocationUpdated(Location location);

    void onError(Throwable throwable);
}
