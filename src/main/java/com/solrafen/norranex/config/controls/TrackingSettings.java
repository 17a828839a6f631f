/*
 * Holds three tracking settings read from JSON: whether routes are enabled, a refresh rate, and a
 * flag for different colours.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonObject;

public class TrackingSettings {
    private long refreshRate;
    private boolean enableRoutes;
    private boolean differentColor;

    /**
     * An absent key leaves its field untouched, so a fresh instance keeps false and 0, and each
     * flag is true only for the number 1.
     */
    public void fromJson(JsonObject ctrlObj) {
        if (ctrlObj.has("enableRoutes")) {
            enableRoutes = ctrlObj.get("enableRoutes").getAsInt() == 1;
        }
        if (ctrlObj.has("refreshRate")) {
            refreshRate = ctrlObj.get("refreshRate").getAsLong();
        }
        if (ctrlObj.has("differentColor")) {
            differentColor = ctrlObj.get("differentColor").getAsInt() == 1;
        }
    }

    public boolean isEnableRoutes() {
        return enableRoutes;
    }

    public long getRefreshRate() {
        return refreshRate;
    }

    public boolean isDifferentColors() {
        return differentColor;
    }
}
