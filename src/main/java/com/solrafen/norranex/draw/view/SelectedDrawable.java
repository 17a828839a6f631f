/*
 * Drawable that outlines the whole canvas in a one-dp light gray stroke; setAlpha and
 * setColorFilter do nothing.
 */
package com.solrafen.norranex.draw.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.solrafen.norranex.draw.ViewUtils;

public class SelectedDrawable extends Drawable {
    private final Context context;
    private Paint borderPaint;
    private final float borderWidth;

    public SelectedDrawable(Context context) {
        this.context = context;
        this.borderPaint = new Paint();
        this.borderPaint.setColor(Color.parseColor("#cccccc"));
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderWidth = ViewUtils.dpToPix(context, 1);
        this.borderPaint.setStrokeWidth(this.borderWidth);
    }

    @Override
    public void draw(Canvas canvas) {
        borderPaint.setStyle(Paint.Style.STROKE);
        // Pull the right and bottom edges in by the stroke width so those lines stay on the
        // canvas, e.g. a 100px-wide canvas with a 3px stroke ends the rect at 97.
        float bx = canvas.getWidth() - borderWidth;
        float by = canvas.getHeight() - borderWidth;
        canvas.drawRect(0, 0, bx, by, this.borderPaint);
        // The paint is left in FILL style, so draw resets it to STROKE first to keep every call an
        // outline.
        borderPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
