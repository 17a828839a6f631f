// Stand-in for Google Play services Maps' GoogleMapOptions (com.google.android.gms.maps, not able to run here): the app sets no option.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
}
