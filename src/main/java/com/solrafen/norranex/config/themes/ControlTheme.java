/*
 * Holds a control's colours, font, press colour and translucency flag, filled from a JSON config
 * object by parseFromJsonConfig, which returns the same instance so it can be chained. Missing
 * background or title colour keys leave those fields as they were, but every parse resets the font
 * and press colour. The font is either the JSON value or the application's global font, and it is
 * registered with the passed Config.
 */
package com.solrafen.norranex.config.themes;

import android.graphics.Color;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;

public class ControlTheme {
    private int backgroundColor;
    private int textColor;
    private int tintColor = Color.WHITE;
    private int pressColor = Color.WHITE;
    private boolean translucent = false;
    private String font = "Verdana";

    public ControlTheme parseFromJsonConfig(JsonObject jsonObject, Config snappConfig) {
        if (jsonObject.has("backgroundColor")) {
            backgroundColor = Config.jsonToColor(jsonObject.get("backgroundColor").getAsJsonObject());
        }

        if (jsonObject.has("titleColor")) {
            // todo: process states
            final JsonObject titleColor = jsonObject.get("titleColor").getAsJsonObject();
            // Only the Normal entry of titleColor is read, so a titleColor object without a Normal
            // key makes this call fail.
            textColor = Config.jsonToColor(titleColor.get("Normal").getAsJsonObject());
        }

        final JsonElement fonts = jsonObject.get("font");
        font = (fonts == null) ? NorranexApplication.getAppTheme().getGlobalFont() : fonts.getAsString();
        snappConfig.addFont(font);

        final JsonElement pressColor = jsonObject.get("pressColor");
        // An absent key resets the press colour to white rather than keeping an earlier value.
        this.pressColor = pressColor != null ? Config.jsonToColor(pressColor.getAsJsonObject()) : Color.WHITE;

        return this;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTranslucent(boolean translucent) {
        this.translucent = translucent;
    }

    public boolean getTranslucent() {
        return translucent;
    }

    public int getPressColor() {
        return pressColor;
    }
}
