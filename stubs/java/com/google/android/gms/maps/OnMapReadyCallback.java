// Stand-in for Google Play services Maps' OnMapReadyCallback (com.google.android.gms.maps, not able to run here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
