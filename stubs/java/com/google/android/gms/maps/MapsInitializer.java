// Stand-in for Google Play services Maps' MapsInitializer (com.google.android.gms.maps, not able to run here): nothing to set up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
        // the in-memory map needs no setup
    }
}
