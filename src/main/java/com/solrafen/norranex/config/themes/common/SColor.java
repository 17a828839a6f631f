package com.solrafen.norranex.config.themes.common;

/**
 * A color given in the config as an object: red, green and blue 0..255 and alpha 0..1.
 */
public class SColor {
    private int red;
    private int green;
    private int blue;
    private double alpha;

    public int getIntColor() {
        return android.graphics.Color.argb((int) (alpha * 255), red, green, blue);
    }
}
