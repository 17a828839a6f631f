package com.solrafen.norranex.config.themes;

import com.solrafen.norranex.config.themes.common.Color;
import com.solrafen.norranex.config.themes.common.Shadow;

/**
 * Text style of advanced labels: font, size (in canvas units), color and an optional shadow.
 */
public class TextLabelTheme {
    private String fontName;
    private float fontSize;
    private Color color;
    private Shadow shadow;

    public String getFontName() {
        return fontName;
    }

    public float getFontSize() {
        return fontSize;
    }

    public Color getColor() {
        return color;
    }

    public Shadow getShadow() {
        return shadow;
    }
}
