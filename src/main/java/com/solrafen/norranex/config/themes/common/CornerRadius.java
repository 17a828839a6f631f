/*
 * Holds four corner radii of a theme, each starting at 0. Every setter returns this, so calls
 * chain; e.g. new CornerRadius().setTopLeft(8).setTopRight(8) rounds the top corners and leaves
 * the bottom ones square.
 */
package com.solrafen.norranex.config.themes.common;

public class CornerRadius {
    private int topLeft;
    private int topRight;
    private int bottomLeft;
    private int bottomRight;

    public int getTopLeft() {
        return topLeft;
    }

    /**
     * Returns the same object, not a copy, so the whole chain changes one instance.
     */
    public CornerRadius setTopLeft(int topLeft) {
        this.topLeft = topLeft;
        return this;
    }

    public int getTopRight() {
        return topRight;
    }

    public CornerRadius setTopRight(int topRight) {
        this.topRight = topRight;
        return this;
    }

    public int getBottomLeft() {
        return bottomLeft;
    }

    public CornerRadius setBottomLeft(int bottomLeft) {
        this.bottomLeft = bottomLeft;
        return this;
    }

    public int getBottomRight() {
        return bottomRight;
    }

    public CornerRadius setBottomRight(int bottomRight) {
        this.bottomRight = bottomRight;
        return this;
    }
}
