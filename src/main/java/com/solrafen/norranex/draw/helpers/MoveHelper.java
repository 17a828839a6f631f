/*
 * Holds one shape's transform state: a cumulative translation offset, a multiplicative scale, and
 * selected and hidden flags. Shape tools delegate their move, scale and selection calls to this
 * class.
 */
package com.solrafen.norranex.draw.helpers;

import android.graphics.Point;

public class MoveHelper {
    boolean selected;
    Point offset = new Point();
    float scale = 1f;
    private boolean hidden;

    public boolean hasOffset() {
        return offset != null && (getOffsetX() != 0 || getOffsetY() != 0);
    }


    public float getOffsetY() {
        return offset.y;
    }

    public float getOffsetX() {
        return offset.x;
    }

    /**
     * The offset is an int Point, so each sum is narrowed toward zero: from (0,0), move(2.7f,
     * -1.5f) gives (2,-1).
     */
    public void move(float dx, float dy) {
        offset.x+=dx;
        offset.y+=dy;
    }

    public void move(Point offset) {
        move(offset.x, offset.y);
    }

    public Point getOffset() {
        // Returns the live Point, not a copy, so changing it moves the shape.
        return offset;
    }

    public void scale(float scale) {
        // Scales compound: scale(2) followed by scale(0.5) brings the value back to 1.
        this.scale*=scale;
    }

    public float getScale() {
        return scale;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }
}
