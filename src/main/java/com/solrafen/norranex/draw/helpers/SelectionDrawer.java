/*
 * Paints a dashed rectangle around the current selection rect on a Canvas, or nothing when none is
 * set.
 */
package com.solrafen.norranex.draw.helpers;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Draws the dashed frame around the selected element of the drawing.
 */
public class SelectionDrawer {
    private final Paint paint;
    private RectF rect;

    /**
     * A 2 px stroke-only outline with dashes 8 on, 8 off.
     */
    public SelectionDrawer() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(0xFF2196F3);
        paint.setPathEffect(new DashPathEffect(new float[]{8, 8}, 0));
    }

    public void setRect(RectF rect) {
        // The rect is kept by reference, so later changes to it show on the next draw.
        this.rect = rect;
    }

    public void draw(Canvas canvas) {
        if (rect != null) {
            canvas.drawRect(rect, paint);
        }
    }
}
