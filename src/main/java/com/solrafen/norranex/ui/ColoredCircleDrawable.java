package com.solrafen.norranex.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * An icon drawn on a filled circle of a color; the icon is kept the inner padding away from the
 * circle's edge.
 */
public class ColoredCircleDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable icon;
    private int innerPadding;

    public ColoredCircleDrawable(int color, Drawable icon) {
        this.icon = icon;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    public void setInnerPadding(int innerPadding) {
        this.innerPadding = innerPadding;
        updateIconBounds(getBounds());
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateIconBounds(bounds);
    }

    private void updateIconBounds(Rect bounds) {
        if (icon != null) {
            icon.setBounds(bounds.left + innerPadding, bounds.top + innerPadding,
                    bounds.right - innerPadding, bounds.bottom - innerPadding);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
        if (icon != null) {
            icon.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        if (icon != null) {
            icon.setAlpha(alpha);
        }
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return icon != null ? icon.getIntrinsicWidth() + 2 * innerPadding : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return icon != null ? icon.getIntrinsicHeight() + 2 * innerPadding : -1;
    }
}
