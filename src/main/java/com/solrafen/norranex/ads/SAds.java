/*
 * Static front for one banner helper and one interstitial helper. init creates both and registers
 * the test device ids on each. The show methods first check that init ran, throwing
 * IllegalStateException if not, then call the helper while holding a lock on that helper's class.
 * pause and resume forward to the banner, and destroy forwards to both helpers.
 */
package com.solrafen.norranex.ads;

import android.app.Activity;
import android.view.ViewGroup;

public class SAds {

	private static final String TAG = SAds.class.getSimpleName();

	private static BannerAd bannerAd;

	private static InterstitialAdImpl interstitialAd;

	/**
	 * this class is not meant to be instantiated.
	 */
	private SAds() {
		throw new UnsupportedOperationException("No instances");
	}

	/**
	 * Calling init again replaces both helpers, so test ids registered by an earlier call are
	 * dropped.
	 */
	public static void init(String...testHashedDeviceIds){
		synchronized (InterstitialAdImpl.class) {
			interstitialAd = new InterstitialAdImpl();
			for (String hashedTestDeviceId : testHashedDeviceIds) {
				interstitialAd.addTestDevice(hashedTestDeviceId);
			}
		}

		synchronized (BannerAd.class) {
			bannerAd = new BannerAd();
			for (String testHashedDeviceId : testHashedDeviceIds) {
				bannerAd.addTestDevice(testHashedDeviceId);
			}
		}
	}

	public static void showInterstitial(Activity activity, String adId) {
		checkInterstitialInitialized();
		synchronized (InterstitialAdImpl.class) {
			interstitialAd.show(activity, adId);
		}
	}

	public static void showBanner(ViewGroup containerForAd, String adId) {
		checkBannerInititalized();
		synchronized (BannerAd.class) {
			bannerAd.show(containerForAd, adId);
		}
	}

	public static void pause() {
		synchronized (BannerAd.class) {
			bannerAd.pause();
		}
	}

	public static void destroy() {
		synchronized (BannerAd.class) {
			bannerAd.destroy();
		}
		synchronized (InterstitialAdImpl.class) {
			interstitialAd.cancel();
		}
	}

	public static void resume() {
		synchronized (BannerAd.class) {
			bannerAd.resume();
		}
	}

	/**
	 * Checks without a lock first, then checks again inside the lock before throwing.
	 */
	private static void checkInterstitialInitialized(){
		if (interstitialAd == null) {
			synchronized (InterstitialAdImpl.class) {
				if (interstitialAd == null) {
					throwIllegalState();
				}
			}
		}
	}

	private static void checkBannerInititalized() {
		if (bannerAd == null) {
			synchronized (InterstitialAdImpl.class) {
				if (bannerAd == null) {
					throwIllegalState();
				}
			}
		}
	}

	private static void throwIllegalState() {
		throw new IllegalStateException("Must call init() first");
	}
}
