/*
 * Reads fixed banner ad options from a JSON object and yields null when no usable ad unit id is
 * found.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.commons.lang3.StringUtils;

public class AdSettings {
    private boolean showFixedBannerAd;
    private String fixedPosition;
    private String adUnitId;

    public static AdSettings parse(JsonObject jsonObject) {
        AdSettings adSettings = new AdSettings();
        JsonElement showFixedBannerAdElement = jsonObject.get("showFixedBannerAd");
        JsonElement fixedPositionElement = jsonObject.get("fixedPosition");
        JsonElement adUnitIdElement = jsonObject.get("adUnitId");
        // All three keys must be present; if any is missing, the fields stay null and the blank
        // check below returns null.
        if (showFixedBannerAdElement != null && fixedPositionElement != null && adUnitIdElement != null) {
            // Compares the text form, so both a JSON number 1 and the string "1" give true.
            adSettings.showFixedBannerAd = "1".equals(showFixedBannerAdElement.getAsString());
            adSettings.fixedPosition = fixedPositionElement.getAsString();
            adSettings.adUnitId = adUnitIdElement.getAsString();
        }
        // For example, an adUnitId of "  " is blank, so parse returns null even though the other
        // keys were read.
        if (StringUtils.isBlank(adSettings.adUnitId)) {
            adSettings = null;
        }
        return adSettings;
    }

    public boolean isShowFixedBannerAd() {
        return showFixedBannerAd;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getFixedPosition() {
        return fixedPosition;
    }
}
