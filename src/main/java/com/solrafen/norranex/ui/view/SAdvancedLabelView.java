/*
 * Fits the label's text into its padded content area, when transformation is enabled, by
 * optionally shrinking the text size and truncating with a trailing "...". Text changes, size
 * changes, min and max size changes and setTextValue all go through the no-argument
 * applyTransformation, which measures the padded box and passes it to the width/height overload.
 * That overload lays the text out with StaticLayout on a copy of the view's paint, binary-searches
 * an integer pixel size when auto-shrink is on, then cuts the text to the line or height limit.
 * The isRunning flag stops re-entry while the pass itself calls setText and setTextSize.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

import com.solrafen.norranex.ui.mvpView.AdvancedLabelViewContract;

public class SAdvancedLabelView extends SSimpleLabelView implements AdvancedLabelViewContract {

    /**
     * Lower bound of the size search, in pixels; init sets it to 10sp converted for the display,
     * so at a scaled density of 2.0 it becomes 20px.
     */
    private float minTextSize;
    /**
     * Zero means the search's upper bound falls back to the content height in pixels.
     */
    private float maxTextSize = 0;
    /**
     * Zero means no line cap, so truncation is decided by overflowing the content height instead.
     */
    private int maxLine = 0;
    /**
     * Set for the duration of one pass so the onTextChanged callback caused by setText inside the
     * pass does nothing.
     */
    private boolean isRunning = false;
    private boolean isAutoShrink = false;
    private boolean isTransformationText = false;

    public SAdvancedLabelView(Context context) {
        super(context);
        init();
    }

    @Override
    public void setAutoShrink(boolean enable) {
        isAutoShrink = enable;
    }

    @Override
    public void setTransformationText(boolean enable) {
        isTransformationText = enable;
    }

    @Override
    public void setAutoLink(int mask) {
        setAutoLinkMask(mask);
    }

    private void init() {
        Context c = getContext();
        Resources r;
        // Without a context the system resources supply the display metrics for the sp conversion.
        if (c == null) {
            r = Resources.getSystem();
        } else {
            r = c.getResources();
        }
        minTextSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 10, r.getDisplayMetrics());
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        applyTransformation();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Recomputes only when a dimension really changed.
        if (w != oldw || h != oldh) {
            applyTransformation();
        }
    }

    public void setMaxTextSize(int size) {
        if (size != maxTextSize) {
            maxTextSize = size;
            applyTransformation();
        }
    }

    public float getMaxTextSize() {
        return maxTextSize;
    }

    public void setMinTextSize(float size) {
        if (size != minTextSize) {
            minTextSize = size;
            applyTransformation();
        }
    }

    public float getMinTextSize() {
        return minTextSize;
    }

    @Override
    public void setMaxLines(final int maxLine) {
        // Kept locally because applyTransformation decides truncation by this count; the
        // superclass still applies its own limit.
        this.maxLine = maxLine;
        super.setMaxLines(maxLine);
    }

    private void applyTransformation() {
        if (isTransformationText && !isRunning) {
            isRunning = true;
            final int heightLimit = getHeight() - getPaddingBottom()
                    - getPaddingTop();
            final int widthLimit = getWidth() - getPaddingLeft()
                    - getPaddingRight();
            applyTransformation(widthLimit, heightLimit);
            isRunning = false;
        }
    }

    @Override
    public void setTextValue(CharSequence text) {
        // Runs on the text held now, before the superclass receives the new value.
        applyTransformation();
        super.setTextValue(text);
    }

    private void applyTransformation(final int width, final int height) {
        CharSequence text = getText();
        float textSize = getTextSize();
        // Nothing to fit for empty text, an unmeasured or padding-consumed box, or a zero text
        // size.
        if (text == null || text.length() == 0 || height <= 0 || width <= 0
                || textSize == 0) {
            return;
        }
        // Measures the characters the view actually shows, not the raw text.
        if (getTransformationMethod() != null) {
            text = getTransformationMethod().getTransformation(text, this);
        }
        // A copy, because createStaticLayout changes its size on every search step and the view's
        // own paint must not change.
        TextPaint textPaint = new TextPaint(getPaint());

        float targetTextSize = textSize;
        if (isAutoShrink) {
            final float maxTextSize = this.maxTextSize != 0 ? this.maxTextSize
                    : height;
            targetTextSize = binarySearchTextSize(textPaint, text, minTextSize,
                    maxTextSize, width, height);
        }

        StaticLayout layout = createStaticLayout(text, textPaint, width, targetTextSize);

        int linesCount = 0;
        boolean needEllipsize;
        // With a cap, 5 laid-out lines and maxLine 3 give linesCount 3, so line index 2 is cut;
        // fitting text sets linesCount back to 0 so nothing is cut.
        if (maxLine > 0) {
            linesCount = layout.getLineCount();
            needEllipsize = linesCount > maxLine;
            if (needEllipsize){
                linesCount = maxLine;
            } else {
                linesCount = 0;
            }
        } else {
            final int layoutHeight = layout.getHeight();
            needEllipsize = layoutHeight > 0 && layoutHeight > height;
            if (needEllipsize) {
                // The index of the line at the height limit serves as the count, so the partially
                // visible line is dropped.
                linesCount = layout.getLineForVertical(height);
            }
        }
        if (needEllipsize && linesCount > 0) {
            int endOffset = layout.getLineEnd(linesCount - 1);
            int startOffSet = layout.getLineStart(linesCount - 1);
            float lineWidth = layout.getLineWidth(linesCount - 1);
            float ellipseWidth = textPaint.measureText("...");

            // drop trailing characters of the last visible line until the ellipsis fits
            while (endOffset > startOffSet && width < lineWidth + ellipseWidth) {
                CharSequence subSequence = text.subSequence(startOffSet, --endOffset + 1);
                lineWidth = textPaint.measureText(subSequence.toString());
            }

            CharSequence editable = text.subSequence(0, endOffset);

            // A trailing line break is removed so "..." stays on the last visible line.
            int editableLength = editable.length() - 1;
            if (editableLength > 0) {
                char c = editable.charAt(editableLength);
                if (c == '\n' || c == '\r') {
                    editable = editable.subSequence(0, editableLength);
                }
            }
            CharSequence finishEditable = editable + "...";
            setText(finishEditable);
        }
        // Applied after the layout work so the view renders at the searched size.
        if (isAutoShrink) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
        }
    }

    /**
     * Searches integer pixel sizes from minTextSize to maxTextSize for a layout height matching
     * height; e.g. lo 10, hi 40: mid 25 too tall gives hi 24 and result 24, an exact match returns
     * mid at once.
     */
    private float binarySearchTextSize(TextPaint textPaint, CharSequence text,
                                       float minTextSize, float maxTextSize, int width, int height) {
        float result = minTextSize;
        int lo = (int) minTextSize;
        int hi = (int) maxTextSize;
        while (lo <= hi) {
            // Unsigned shift halves the sum without a negative result if it overflows.
            final int mid = (lo + hi) >>> 1;
            final int textLayoutHeight = measureTextLayoutHeight(text,
                    textPaint, width, mid);
            if (textLayoutHeight > height) {
                hi = mid - 1;
                result = hi;
            } else if (textLayoutHeight < height) {
                result = lo;
                lo = mid + 1;
            } else {
                result = mid;
                break;
            }
        }
        return result;
    }

    private int measureTextLayoutHeight(CharSequence text, TextPaint textPaint,
                                        int width, float textSize) {
        final StaticLayout staticLayout = createStaticLayout(text, textPaint, width, textSize);
        return staticLayout.getHeight();
    }

    /**
     * Sets the size on the passed paint as a side effect, so after a search the paint holds the
     * last tried size until the next layout resets it.
     */
    private StaticLayout createStaticLayout(final CharSequence text, final TextPaint textPaint, final int width, final float textSize) {
        // Note: TextPaint is a subclass of Paint.
        textPaint.setTextSize(textSize);
        final float spacingMultiplier = getLineSpacingMultiplier();
        final float lineSpacingExtra = getLineSpacingExtra();
        return new StaticLayout(text, 0, text.length(), textPaint, width,
                Layout.Alignment.ALIGN_NORMAL, spacingMultiplier, lineSpacingExtra,
                true);
    }
}
