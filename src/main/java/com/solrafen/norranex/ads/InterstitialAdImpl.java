/*
 * Requests a Google Mobile Ads interstitial for a given ad unit id and shows it as soon as it
 * loads. The emulator and every hashed device id added beforehand are marked as test devices. Each
 * show call creates a new ad object with its own listener.
 */
package com.solrafen.norranex.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

class InterstitialAdImpl {

    private static final String TAG = InterstitialAdImpl.class.getSimpleName();

    /**
     * Reset to false at the start of each show call; only onAdLoaded reads it.
     */
    private boolean isInterstitialCancelled = false;

    /**
     * Filled through addTestDevice; each entry is added to every request built afterwards.
     */
    private List<String> testDevices = new ArrayList<>();

    public void show(Context context, String adId){
        isInterstitialCancelled = false;

        final InterstitialAd interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(adId);

        // show the ad as soon as it is loaded, unless cancelled
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if(!isInterstitialCancelled) {
                    interstitial.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // A load failure is only logged, and nothing is shown.
                Log.e(TAG, "Ad loading error:" + errorCode);
            }
        });

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        for (String testDevice : testDevices) {
            adRequestBuilder.addTestDevice(testDevice);
        }
        AdRequest adRequest = adRequestBuilder.build();

        interstitial.loadAd(adRequest);

    }

    void cancel(){
    }

    void addTestDevice(String hashedDeviceId) {
        testDevices.add(hashedDeviceId);
    }
}
