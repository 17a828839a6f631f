/*
 * Draws a filled callout balloon, a rounded rectangle with a triangular tip, sized to the whole
 * canvas. In the default reversed orientation the canvas is flipped vertically while drawing, so
 * the tip points up instead of down. getPadding gives insets that keep content clear of the
 * corners and the tip.
 */
package com.solrafen.norranex.ui.view.advanced.map;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class MapAnnotationDrawable extends Drawable {

    /**
     * Any other orientation value draws the tip at the bottom.
     */
    private static final int ORIENTATION_REVERSE = 1;

    /**
     * Height of the tip/arrow
     */
    public int arrowHeight = 50;
    /**
     * Width of the tip/arrow
     */
    public int arrowWidth = arrowHeight * 2;
    /**
     * Radius of the corners
     */
    private int cornerRadius = 20;

    /**
     * Orientation of the balloon; ORIENTATION_REVERSE points the arrow upward
     */
    public int orientation = ORIENTATION_REVERSE;

    /**
     * Reset and rebuilt on every draw.
     */
    private final Path path = new Path();
    private final Paint paint = new Paint();

    public MapAnnotationDrawable(int color, int arrowHeight, int cornerRadius) {
        this();
        setColor(color);
        setCornerRadius(cornerRadius);
        serArrowSize(arrowHeight);
    }

    public MapAnnotationDrawable() {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    /**
     * Keeps the tip width at twice its height.
     */
    public void serArrowSize(int arrowHeight) {
        this.arrowHeight = arrowHeight;
        arrowWidth = arrowHeight * 2;
    }

    /**
     * Uses the canvas size, not getBounds. For a 200 by 150 canvas with arrowHeight 50, the
     * rectangle is 200 by 100, and the tip runs from x 50 to x 150 with its point at (100, 150).
     */
    @Override
    public void draw(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        RectF rect = new RectF(0f, 0f, width, height);
        rect.set(rect.left, rect.top, rect.right, rect.bottom - arrowHeight);
        path.reset();
        path.addRoundRect(rect, radius(cornerRadius), Path.Direction.CW);

        path.moveTo(rect.centerX() - arrowWidth / 2, rect.bottom);
        path.rLineTo(arrowWidth / 2, arrowHeight);
        path.rLineTo(arrowWidth / 2, -arrowHeight);

        path.close();

        // Scaling by -1 about the center is its own inverse, so the second flip restores the
        // canvas for whatever draws next.
        if (orientation == ORIENTATION_REVERSE) {
            flipCanvasVersical(canvas);
        }

        canvas.drawPath(path, paint);

        if (orientation == ORIENTATION_REVERSE) {
            flipCanvasVersical(canvas);
        }
    }

    private void flipCanvasVersical(Canvas canvas) {
        canvas.scale(1, -1, canvas.getWidth() / 2, canvas.getHeight() / 2);
    }

    /**
     * Path.addRoundRect expects eight values, an x and a y radius for each of the four corners.
     */
    private float[] radius(float radius) {
        float[] radii = new float[8];
        for (int i = 0; i < 8; i++) {
            radii[i] = radius;
        }
        return radii;
    }

    /**
     * Alpha and color filters are ignored.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * The tip's height is added on the side where the tip is drawn; with cornerRadius 20 and
     * arrowHeight 50, a reversed balloon gets 70 at the top and 20 on the other sides.
     */
    public Rect getPadding() {

        Rect padding;
        if (orientation == ORIENTATION_REVERSE) {
            padding = new Rect(cornerRadius, arrowHeight + cornerRadius, cornerRadius, cornerRadius);
        } else {
            padding = new Rect(cornerRadius, cornerRadius, cornerRadius, arrowHeight + cornerRadius);
        }
        return padding;
    }
}
