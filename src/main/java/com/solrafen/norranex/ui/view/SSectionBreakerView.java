/*
 * Fills its whole area with one solid color, acting as a visual divider that carries no value. The
 * color first comes from the SSectionBreakerView styleable and defaults to 0 (transparent), and
 * createView then replaces it with the SectionBreaker's color. Each color change reconfigures the
 * shared Paint and invalidates the view so that onDraw repaints. The value and listener methods do
 * nothing, and getValue returns null.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.solrafen.norranex.R;
import com.solrafen.norranex.config.controls.SectionBreaker;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SValue;

public class SSectionBreakerView extends View implements SView<SValue> {
    private NorranexFrame frame;
    private String controlId;

    private int color;
    /**
     * One Paint is reused for every draw; only initDrawable changes it.
     */
    private Paint paint = new Paint();

    public SSectionBreakerView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public static SView createView(Context context, SectionBreaker sectionBreaker) {
        SSectionBreakerView breaker = new SSectionBreakerView(context);
        breaker.setFrame(sectionBreaker.getFrame());
        breaker.setControlId(sectionBreaker.getControlId());
        breaker.setColor(sectionBreaker.getColor());

        return breaker;
    }

    public void setColor(int color) {
        this.color = color;
        initDrawable(this.color);
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // drawPaint fills the whole clip area with the paint's color, so padding is not kept
        // clear.
        canvas.drawPaint(paint);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // attrs is null when called from the constructor, so values come only from the theme;
        // index 0 is the first attribute of that styleable, with 0 as the fallback.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SSectionBreakerView, defStyle, 0);
        color = a.getColor(0, 0);
        // Returns the TypedArray to the framework; it must not be read after this.
        a.recycle();

        initDrawable(color);
    }

    private void initDrawable(int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        // setColor can run after the view is shown, so invalidate schedules an onDraw with the new
        // color.
        invalidate();
    }

    @Override
    public NorranexFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(NorranexFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SValue getValue() {
        // Callers must handle null, since this view holds no value.
        return null;
    }

    @Override
    public void setValue(SValue sFormValue) {
        // nop
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        // we are leaf
    }

    @Override
    public boolean isViewEnabled() {
        return this.isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        this.setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }
}
