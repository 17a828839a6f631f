/*
 * Theme font of a color and an int size, with chainable setters that return the same object; size
 * is 0 and color null until set.
 */
package com.solrafen.norranex.config.themes.common;

public class Font {
    private Color color;
    private int size;

    public Color getColor() {
        return color;
    }

    public Font setColor(Color color) {
        this.color = color;
        return this;
    }

    public int getSize() {
        return size;
    }

    public Font setSize(int size) {
        this.size = size;
        return this;
    }
}
