// Stand-in for Google Play services' ResultCallback (com.google.android.gms.common.api, not able to run here).
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void onResult(R result);
}
