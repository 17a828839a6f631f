/*
 * Checkable text cell for one day of a month grid. It shows the day number centered, draws a
 * translucent circle when the day is selected or is the current day, and draws up to three dots
 * below for events. Each setter stores its state and invalidates, so onDraw repaints from the
 * stored fields.
 */
package com.solrafen.norranex.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckedTextView;

public class MonthDayViewImpl extends CheckedTextView implements MonthDayView {

    private Paint paint;
    /**
     * ARGB values: the 0x77 alpha makes the two circles translucent over the number, while the
     * event dots are opaque.
     */
    private final int COLOR_CURRENT = 0x77EF5350;
    private final int COLOR_SELECTED = 0x7700BCD4;
    private final int COLOR_EVENT_DOTS = 0xff00BCD4;

    /**
     * This flag is separate from CheckedTextView's own checked state and is read only by onDraw.
     */
    private boolean isChecked = false;
    private boolean isCurrent = false;
    private int dayNumber = 0;
    private int eventsCount = 0;

    public MonthDayViewImpl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    private void init() {
        this.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= 17) {
            this.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        }
        this.setClickable(true);
        paint = new Paint();

    }

    @Override
    public int getDayNumber() {
        return dayNumber;
    }

    @Override
    public void setDayNumber(int day) {
        this.dayNumber = day;
        setDayNumber();
    }

    @Override
    public void setEventCount(int eventsCount) {
        this.eventsCount = eventsCount;
        invalidate();
    }

    public View getView() {
        return this;
    }

    public void setDayNumber() {
        setText("" + dayNumber);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The number is drawn first; then the origin moves to the cell center so the circle and
        // dots use coordinates relative to it. Selection wins over current day when both are set.
        final float centerH = getHeight() / 2.0f;
        canvas.translate(getWidth() / 2.0f, centerH);
        if (isChecked) {
            addCircle(canvas, centerH, COLOR_SELECTED);
        } else if (isCurrent) {
            addCircle(canvas, centerH, COLOR_CURRENT);
        }
        // For a height of 90: centerH 45, circle radius 30, dot radius 45 / 4 / 2 = 5.625 and dot
        // centers at y = 45 - 9 = 36.
        float dotSize = centerH / 4.f / 2.0f;
        float dotY = centerH - centerH / 5.0f;
        drawEventsDots(canvas, dotSize, dotY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int h = MeasureSpec.getSize(heightMeasureSpec);

        Rect bounds = new Rect();
        getPaint().getTextBounds("00", 0, 2, bounds);

        if (h / 1.5f < (bounds.width() / 2 + 30)) {
            heightMeasureSpec += (bounds.width() + 30 - (double) (h / 1.5f));
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setDayChecked(boolean isChecked) {
        this.isChecked = isChecked;
        invalidate();
    }

    @Override
    public void setDayAsCurrent(boolean isChecked) {
        this.isCurrent = isChecked;
        invalidate();
    }

    /**
     * The radius passed in is half the height, and dividing it by 1.5 makes the circle span two
     * thirds of the height.
     */
    private void addCircle(Canvas canvas, float radius, int color) {
        paint.setColor(color);
        radius /= 1.5f;
        canvas.drawCircle(0.0f, 0.0f, radius, paint);
    }

    private void drawEventsDots(Canvas canvas, float size, float startY) {
        paint.setColor(COLOR_EVENT_DOTS);
        // Zero draws nothing, one draws a centered dot, two draw a pair, and any other count,
        // negative ones included, draws three dots; with size 5.625 the outer ones sit at x =
        // ±13.4375.
        switch (eventsCount) {
            case 1:
                canvas.drawCircle(0.0f, startY, size, paint);
                break;
            case 2:
                // Centers at ±(size + 1) leave a 2-pixel gap between the two dots.
                canvas.drawCircle(-1.0f * size - 1, startY, size, paint);
                canvas.drawCircle(+size + 1, startY, size, paint);
                break;
            case 0:
                break;
            default:
                canvas.drawCircle(-1.5f * size - 5, startY, size, paint);
                canvas.drawCircle(0.0f, startY, size, paint);
                canvas.drawCircle(+1.5f * size + 5, startY, size, paint);
                break;
        }
    }
}
