/*
 * Keeps the last text set from outside and, at draw time, cuts it to the allowed number of lines
 * with an ellipsis. A change of line limit, text or size marks the view stale. onDraw then calls
 * resetText, which measures with a StaticLayout at the view's text width and sets the shortened
 * text, flagged so onTextChanged does not take it as new full text.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A multi-line text view that cuts its text after the last line allowed by {@link #setMaxLines(int)}
 * and ends it with an ellipsis (a plain TextView only ellipsizes single lines).
 */
public class EllipsizingTextView extends TextView {
    private static final String ELLIPSIS = "\u2026";

    private CharSequence fullText;
    private int maxLines;
    /**
     * Cleared at the start of resetText, so the measuring runs once per change and not on every
     * draw.
     */
    private boolean stale;
    /**
     * True only while resetText sets the shortened text, so fullText keeps the uncut original.
     */
    private boolean programmaticChange;

    public EllipsizingTextView(Context context) {
        super(context);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        stale = true;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (!programmaticChange) {
            fullText = text;
            stale = true;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        stale = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (stale) {
            resetText();
        }
        super.onDraw(canvas);
    }

    private void resetText() {
        stale = false;
        CharSequence text = fullText;
        // Nothing to cut without text, without a line limit, or before layout gives a positive
        // text width.
        if (text == null || maxLines <= 0 || maxLines == Integer.MAX_VALUE || getTextWidth() <= 0) {
            return;
        }
        CharSequence result = text;
        Layout layout = createWorkingLayout(text);
        if (layout.getLineCount() > maxLines) {
            String workingText = text.toString().substring(0, layout.getLineEnd(maxLines - 1)).trim();
            // The ellipsis may push the text onto another line, so whole words are dropped from
            // the end, or single characters when no space is left, until text plus ellipsis fits.
            while (!workingText.isEmpty() && createWorkingLayout(workingText + ELLIPSIS).getLineCount() > maxLines) {
                int lastSpace = workingText.lastIndexOf(' ');
                if (lastSpace == -1) {
                    workingText = workingText.substring(0, workingText.length() - 1);
                } else {
                    workingText = workingText.substring(0, lastSpace).trim();
                }
            }
            result = workingText + ELLIPSIS;
        }
        // Skips a repeated setText when the shown text is already the result.
        if (!TextUtils.equals(result, getText())) {
            programmaticChange = true;
            try {
                setText(result);
            } finally {
                programmaticChange = false;
            }
        }
    }

    private int getTextWidth() {
        return getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
    }

    private Layout createWorkingLayout(CharSequence text) {
        // Measures with the view's own paint and line spacing, so the line counts use the same
        // font and spacing as the view.
        return new StaticLayout(text, getPaint(), getTextWidth(), Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), false);
    }
}
