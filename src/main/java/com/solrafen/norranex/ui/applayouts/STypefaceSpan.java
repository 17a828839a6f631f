/*
 * A span that sets one typeface on the paint both when text is measured and when it is drawn, so
 * the measured width matches the painted glyphs; the font-name constructor gets the typeface
 * through StylingUtils.
 */
package com.solrafen.norranex.ui.applayouts;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.solrafen.norranex.utils.StylingUtils;

/**
 * Text in one of the app's typefaces (a font of the config, by name).
 */
public class STypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public STypefaceSpan(String fontName) {
        this(StylingUtils.getTypeFaceOneOf(fontName));
    }

    public STypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    private void apply(Paint paint) {
        paint.setTypeface(typeface);
    }
}
