package com.solrafen.norranex.ads;

import android.util.Log;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The fixed banner ad of a form. Stand-in for the ad network: there is none on this build, so an ad never
 * shows and the container stays as it is.
 */
class BannerAd {

    private static final String TAG = BannerAd.class.getSimpleName();

    private final List<String> testDevices = new ArrayList<>();

    void addTestDevice(String hashedDeviceId) {
        testDevices.add(hashedDeviceId);
    }

    void show(ViewGroup containerForAd, String adId) {
        Log.i(TAG, "No ad network: banner " + adId + " not shown");
    }

    void pause() {
    }

    void resume() {
    }

    void destroy() {
    }
}
