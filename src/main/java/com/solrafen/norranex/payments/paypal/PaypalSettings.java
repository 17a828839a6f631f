/*
 * Reads the PayPal settings from a JSON object, then keeps them read-only: whether to use the
 * sandbox and the live application id.
 */
package com.solrafen.norranex.payments.paypal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The config's "PayPal" settings: the environment and the live application id.
 * Keys: "sandbox" ("1"/"true" for the sandbox) and "liveAppId".
 */
public class PaypalSettings {

    /**
     * These defaults hold when a key is missing or is not a primitive: sandbox on and an empty
     * live id.
     */
    private boolean sandbox = true;
    private String liveAppId = "";

    public static PaypalSettings parseJson(JsonObject json) {
        PaypalSettings settings = new PaypalSettings();
        JsonElement sandbox = json.get("sandbox");
        if (sandbox != null && sandbox.isJsonPrimitive()) {
            String value = sandbox.getAsString();
            // Only "1" or any casing of "true" turns the sandbox on, so a present key with "0",
            // "false" or "yes" turns it off.
            settings.sandbox = "1".equals(value) || "true".equalsIgnoreCase(value);
        }
        JsonElement liveAppId = json.get("liveAppId");
        if (liveAppId != null && liveAppId.isJsonPrimitive()) {
            settings.liveAppId = liveAppId.getAsString();
        }
        return settings;
    }

    public boolean isSandbox() {
        return sandbox;
    }

    public String getLiveAppId() {
        return liveAppId;
    }
}
