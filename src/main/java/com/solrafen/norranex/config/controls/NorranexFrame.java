/*
 * Plain holder of a control's top, left, width and height, with a string form for logging.
 */
package com.solrafen.norranex.config.controls;

/**
 * Position and size of a control on its page, in pixels.
 * A width or height of -1 means "match parent", -2 means "wrap content".
 */
public class NorranexFrame {
    private double top;
    private double left;
    private double width;
    private double height;

    /**
     * Leaves all four values at zero.
     */
    public NorranexFrame() {
    }

    /**
     * Arguments come top first, then left, not in x, y order. NorranexButton's default frame (0,
     * 0, -1, -1) sits at the top-left corner and fills its parent both ways.
     */
    public NorranexFrame(double top, double left, double width, double height) {
        this.top = top;
        this.left = left;
        this.width = width;
        this.height = height;
    }

    public double getTop() {
        return top;
    }

    public void setTop(double top) {
        this.top = top;
    }

    public double getLeft() {
        return left;
    }

    public void setLeft(double left) {
        this.left = left;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    @Override
    public String toString() {
        // Prints the doubles as Java formats them, for example [top=0.0, left=0.0, width=-1.0,
        // height=-1.0].
        return "[top=" + top + ", left=" + left + ", width=" + width + ", height=" + height + "]";
    }
}
