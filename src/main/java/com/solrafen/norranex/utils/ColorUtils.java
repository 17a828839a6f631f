package com.solrafen.norranex.utils;

import android.graphics.Color;

public class ColorUtils {

    private static int next = 0;

    private static final String[] colors = {"#64A6B5", "#7BB2E9", "#B8B2B8", "#B01532",
            "#82B550", "#BF8CBF", "#F2BD88", "#54CACC", "#EBA48D", "#854A85", "#333399", "#F593A5",
            "#8DCCA8", "#CC687A", "#7590C9", "#AB7A71"};

    public static int getNextColor() {
        // reset to zero if all colors used
        next++;
        if (next == colors.length) {
            next = 0;
        }

        return Color.parseColor(colors[next]);
    }

    public static int adjustAlpha(int color, float factor) {
        int alpha = factor < 0 && factor > 1 ? 0 : (int) (255 * factor);
        color = color & 0x00ffffff; // reset alpha by 0xFF
        return  (color | alpha << 24); // set new alpha which must be between 0 and 255
    }

    public static int getDefaultColor() {
        return Color.parseColor(colors[0]);
    }

    // Parses "#RRGGBB" or "#AARRGGBB" color strings
    public static int parseColor(String colorString) {
        if (colorString.charAt(0) == '#') {
            long color = Long.parseLong(colorString.substring(1), 16);
            if (colorString.length() == 7) {
                // Set the alpha value
                color |= 0x00000000ff000000;
            } else if (colorString.length() != 9) {
                throw new IllegalArgumentException("Unknown color");
            }
            return (int)color;
        }
        throw new IllegalArgumentException("Unknown color");
    }
}
