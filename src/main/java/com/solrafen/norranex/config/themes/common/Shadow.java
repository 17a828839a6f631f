package com.solrafen.norranex.config.themes.common;

/**
 * A text shadow: its offset and color.
 */
public class Shadow {
    private double dx;
    private double dy;
    private Color color;

    public double getDx() {
        return dx;
    }

    public double getDy() {
        return dy;
    }

    public Color getColor() {
        return color;
    }
}
