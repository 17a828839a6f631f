/*
 * Adds an int color to a base button, read from the config's "color" object by parseFromJson or
 * set directly.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;

/**
 * A filled line that separates sections of a form.
 */
public class SectionBreaker extends NorranexButton {
    /**
     * Stays 0 until parseFromJson finds a "color" object or setColor is called.
     */
    private int color;

    public SectionBreaker(NorranexButton button) {
        super(button);
    }

    /**
     * A missing or non-object "color" leaves the current value as it is; the object form is turned
     * into an int by Config.jsonToColor.
     */
    public void parseFromJson(JsonObject json) {
        JsonElement colorJson = json.get("color");
        if (colorJson != null && colorJson.isJsonObject()) {
            color = Config.jsonToColor(colorJson.getAsJsonObject());
        }
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
