// Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads, not able to run here).
package com.google.android.gms.ads;

/**
 * Hears what happens to an ad; every method does nothing unless overridden.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
