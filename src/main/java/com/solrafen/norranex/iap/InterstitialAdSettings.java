package com.solrafen.norranex.iap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.commons.lang3.StringUtils;

/**
 * When a full-screen ad is shown: each tab change, detail view or custom button view (the ones switched on)
 * counts, and the ad shows once the count reaches the bound.
 * Config "interstitialAds": {"adUnitId", "randomBound", "showAdsOnTabs", "showAdsOnDetailViews",
 * "showAdsOnCustomButtonViews"} with "1" for on, as in the controls' ad settings.
 */
public class InterstitialAdSettings {

    private String adUnitId;
    private int randomBound;
    private boolean showAdsOnTabs;
    private boolean showAdsOnDetailViews;
    private boolean showAdsOnCustomButtonViews;

    /**
     * @return the settings, or null when they name no ad unit
     */
    public static InterstitialAdSettings parse(JsonObject jsonObject) {
        InterstitialAdSettings settings = new InterstitialAdSettings();
        settings.adUnitId = getString(jsonObject, "adUnitId");
        try {
            settings.randomBound = Integer.parseInt(getString(jsonObject, "randomBound").trim());
        } catch (NumberFormatException e) {
            settings.randomBound = 0;
        }
        settings.showAdsOnTabs = isOn(jsonObject, "showAdsOnTabs");
        settings.showAdsOnDetailViews = isOn(jsonObject, "showAdsOnDetailViews");
        settings.showAdsOnCustomButtonViews = isOn(jsonObject, "showAdsOnCustomButtonViews");
        return StringUtils.isBlank(settings.adUnitId) ? null : settings;
    }

    private static String getString(JsonObject jsonObject, String name) {
        JsonElement element = jsonObject.get(name);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }

    private static boolean isOn(JsonObject jsonObject, String name) {
        String value = getString(jsonObject, name);
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * @return how many counted views make an ad show; 0 shows none
     */
    public int getRandomBound() {
        return randomBound;
    }

    public boolean isShowAdsOnTabs() {
        return showAdsOnTabs;
    }

    public boolean isShowAdsOnDetailViews() {
        return showAdsOnDetailViews;
    }

    public boolean isShowAdsOnCustomButtonViews() {
        return showAdsOnCustomButtonViews;
    }
}
