package com.solrafen.norranex.config.themes.common;

/**
 * A theme color; in the config a "#RRGGBB" or "#AARRGGBB" string (see ColorTypeAdapter).
 */
public class Color {
    private final int value;

    public Color(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public int getAlpha() {
        return android.graphics.Color.alpha(value);
    }

    public int getRed() {
        return android.graphics.Color.red(value);
    }

    public int getGreen() {
        return android.graphics.Color.green(value);
    }

    public int getBlue() {
        return android.graphics.Color.blue(value);
    }
}
