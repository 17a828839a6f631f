/*
 * Resolves typefaces through the app module's fonts provider and turns style names into Typeface
 * style integers.
 */
package com.solrafen.norranex.utils;

import android.graphics.Typeface;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.themes.AppTheme;

/**
 * Provides additional methods related to styling
 */
public class StylingUtils {

    /**
     * Tries the theme's global font first and falls back to Verdana; without a theme, a null font
     * name is passed.
     */
    public static Typeface getAppTypeFace() {
        AppTheme appTheme = NorranexApplication.getAppTheme();
        String globalFont = null;
        if (appTheme != null) {
            globalFont = appTheme.getGlobalFont();
        }
        return NorranexApplication.getInstance().getAppModule().getFontsProvider().getTypeFaceOneOf(globalFont, "Verdana");
    }

    public static Typeface getTypeFaceOneOf(String... values) {
        return NorranexApplication.getInstance().getAppModule().getFontsProvider().getTypeFaceOneOf(values);
    }

    /**
     * Maps "bold", "italic" and "bolditalic" to 1, 2 and 3, matching Typeface.BOLD, ITALIC and
     * BOLD_ITALIC; matching is case-sensitive, and anything else, including null, gives 0
     * (NORMAL).
     */
    public static int getStyleByName(String textStyle) {
        int style = 0;
        if ("bold".equals(textStyle)) {
            style = 1;
        } else if ("italic".equals(textStyle)) {
            style = 2;
        } else if ("bolditalic".equals(textStyle)) {
            style = 3;
        }
        return style;
    }
}
