/*
 * Holds the four padding sides of a theme, each 0 until set. Each setter stores its side and
 * returns this, so e.g. new Padding().setLeft(4).setRight(4) pads only horizontally.
 */
package com.solrafen.norranex.config.themes.common;

public class Padding {
    private int left;
    private int top;
    private int right;
    private int bottom;

    public int getLeft() {
        return left;
    }

    /**
     * Returns this object itself, which lets the calls chain.
     */
    public Padding setLeft(int left) {
        this.left = left;
        return this;
    }

    public int getTop() {
        return top;
    }

    public Padding setTop(int top) {
        this.top = top;
        return this;
    }

    public int getRight() {
        return right;
    }

    public Padding setRight(int right) {
        this.right = right;
        return this;
    }

    public int getBottom() {
        return bottom;
    }

    public Padding setBottom(int bottom) {
        this.bottom = bottom;
        return this;
    }
}
