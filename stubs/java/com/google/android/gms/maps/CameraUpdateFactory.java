// Stand-in for Google Play services Maps' CameraUpdateFactory (com.google.android.gms.maps, not able to run here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, null, null, 0, 0, 0, null);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom, null, 0, 0, 0, null);
    }

    /** Fits the bounds into the map view less the padding (pixels) on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, null, bounds, 0, 0, padding, null);
    }

    /** Fits the bounds into a width x height pixel box less the padding on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(null, null, bounds, width, height, padding, null);
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(null, null, null, 0, 0, 0, cameraPosition);
    }
}
