/*
 * Read-only theme border with a width, a corner radius and a color; it has no setters, and the
 * color stays null unless filled in from outside.
 */
package com.solrafen.norranex.config.themes.common;

public class Border {
    private double width;
    private double radius;
    private Color color;

    public double getWidth() {
        return width;
    }

    public double getRadius() {
        return radius;
    }

    public Color getColor() {
        return color;
    }
}
