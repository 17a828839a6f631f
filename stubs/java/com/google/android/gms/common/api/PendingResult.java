// Stand-in for Google Play services' PendingResult (com.google.android.gms.common.api, not able to run here): a result that is already known.
package com.google.android.gms.common.api;

/**
 * The result of a call; the stand-ins know it when they return, so a callback gets it at once.
 */
public final class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
