/*
 * Turns a background label's color, padding and border, filled in by Gson, into a drawable.
 * getDrawable builds it once with the scale of the first call and then hands out new instances
 * from its constant state, so later calls ignore their scale.
 */
package com.solrafen.norranex.config.themes;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.solrafen.norranex.config.themes.common.Border;
import com.solrafen.norranex.config.themes.common.Color;
import com.solrafen.norranex.config.themes.common.Padding;
import com.solrafen.norranex.ui.drawable.SGradientDrawable;

public class BackgroundLabelTheme {
    private Color color;
    private Padding padding;
    private Border border;
    /**
     * Transient, so Gson skips it; it only caches the built drawable.
     */
    private transient Drawable drawable = null;

    public Border getBorder() {
        return border;
    }

    public Padding getPadding() {
        return padding;
    }

    public Drawable getDrawable(final double scale) {
        if (drawable == null) {
            drawable = makeDrawable(scale);
        }
        return drawable.getConstantState().newDrawable();
    }

    /**
     * With a border, the scale turns the radius into whole pixels and the stroke width into a
     * float: at scale 2, radius 4.5 gives 9 and width 1.5 gives 3.0. Without a border the result
     * is a plain color fill.
     */
    private Drawable makeDrawable(final double scale) {
        Drawable drawable;
        if (border != null) {
            SGradientDrawable gradientDrawable = new SGradientDrawable();
            drawable = gradientDrawable;
            gradientDrawable.setColor(color.getValue());
            final int radius = (int) (border.getRadius() * scale);
            gradientDrawable.setCornerRadius(radius);
            final float width = (float) (border.getWidth() * scale);
            gradientDrawable.setStroke(width, border.getColor().getValue());
        } else {
            drawable = new ColorDrawable(color.getValue());
        }
        return drawable;
    }
}
