/*
 * Describes how an input field looks (outline, background colour, corner radii, padding and font)
 * and turns that into a background drawable that changes with the view's state.
 * getBackgroundDrawable asks BackgroundFactory for an underline or border Background, chosen by
 * the outline style. That Background builds a StateListDrawable with disabled, focused, required
 * and normal variants. The inner classes are non-static and read the enclosing theme's outline,
 * cornerRadius and backgroundColor directly, so those must be set before a drawable is requested.
 */
package com.solrafen.norranex.config.themes;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.themes.common.Color;
import com.solrafen.norranex.config.themes.common.CornerRadius;
import com.solrafen.norranex.config.themes.common.Font;
import com.solrafen.norranex.config.themes.common.Outline;
import com.solrafen.norranex.config.themes.common.Padding;

public class InputTheme {
    /**
     * These defaults are read from resources through the application context when the class is
     * initialised, so that context must already exist the first time InputTheme is touched.
     */
    private static int DEFAULT_REQUIRED_OUTLINE_COLOR
            = NorranexApplication.getContext().getResources().getColor(R.color.required_input_border_color);
    private static int DEFAULT_OUTLINE_COLOR
            = NorranexApplication.getContext().getResources().getColor(R.color.normal_input_border_color);
    private static int DEFAULT_BACKGROUND_COLOR
            = NorranexApplication.getContext().getResources().getColor(R.color.normal_input_background_color);
    private static int DEFAULT_FONT_COLOR
            = NorranexApplication.getContext().getResources().getColor(R.color.normal_input_text_color);
    private static int DEFAULT_DISABLED_OUTLINE_COLOR
            = NorranexApplication.getContext().getResources().getColor(R.color.disabled_input_border_color);
    private static int DEFAULT_DISABLED_BACKGROUND_COLOR
            = NorranexApplication.getContext().getResources().getColor(R.color.disabled_input_background_color);
    private static int DEFAULT_DISABLED_FONT_COLOR
            = NorranexApplication.getContext().getResources().getColor(R.color.disabled_input_text_color);

    /**
     * Builds a bordered theme whose normal and focused outline colours are the same and whose
     * required colour differs. It uses a 1-unit outline, radius 3 on every corner, padding 5 left
     * and right and 3 top and bottom, and font size 13. name is never assigned, so getName returns
     * null for this theme.
     */
    public static InputTheme getDefaultInputTheme() {
        final Outline outline = new Outline()
                .setStyle("border")
                .setColor(new Color(DEFAULT_OUTLINE_COLOR))
                .setFocusedColor(new Color(DEFAULT_OUTLINE_COLOR))
                .setRequiredColor(new Color(DEFAULT_REQUIRED_OUTLINE_COLOR))
                .setWidth(1);

        final int defaultCornerRadius = 3;
        final CornerRadius cornerRadius = new CornerRadius()
                .setBottomLeft(defaultCornerRadius).setBottomRight(defaultCornerRadius)
                .setTopLeft(defaultCornerRadius).setTopRight(defaultCornerRadius);

        final int defaultPaddingLeftRight = 5;
        final int defaultPaddingTopBottom = 3;
        final Padding padding = new Padding()
                .setBottom(defaultPaddingTopBottom)
                .setLeft(defaultPaddingLeftRight)
                .setRight(defaultPaddingLeftRight)
                .setTop(defaultPaddingTopBottom);

        final Font font = new Font().setColor(new Color(DEFAULT_FONT_COLOR)).setSize(13);
        return new InputTheme()
                .setOutline(outline)
                .setBackgroundColor(new Color(DEFAULT_BACKGROUND_COLOR))
                .setCornerRadius(cornerRadius)
                .setPadding(padding)
                .setFont(font);
    }

    private String name;
    private Outline outline;
    private Color backgroundColor;
    private CornerRadius cornerRadius;
    private Padding padding;
    private Font font;


    public String getName() {
        return name;
    }
    public InputTheme setOutline(Outline outline) {
        this.outline = outline;
        return this;
    }

    public InputTheme setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public InputTheme setCornerRadius(CornerRadius cornerRadius) {
        this.cornerRadius = cornerRadius;
        return this;
    }

    public Padding getPadding() {
        return padding;
    }

    public InputTheme setPadding(Padding padding) {
        this.padding = padding;
        return this;
    }

    public Font getFont() {
        return font;
    }

    public InputTheme setFont(Font font) {
        this.font = font;
        return this;
    }

    /**
     * Always returns the resource default; the theme's Font does not affect the disabled text
     * colour.
     */
    public int getDisabledFontColor () {
        return DEFAULT_DISABLED_FONT_COLOR;
    }

    /**
     * scale multiplies the outline width and the corner radii. For example, width 1 and radius 3
     * at scale 3 give a 3-pixel stroke and 9-pixel corners. Each call builds new drawables.
     */
    public Drawable getBackgroundDrawable(int scale) {
        return new BackgroundFactory(outline.getStyle(),scale).getBackground().getDrawable();
    }

    //-----------------------------------------------------------------------------------------

    private abstract class Background {
        protected int outlineWidth;
        protected int scale;

        public Background(int scale) {
            this.scale = scale;
            // Computed once here and used by every stroke and inset in the subclasses.
            outlineWidth = outline.getWidth() * scale;
        }

        /**
         * A StateListDrawable uses the first entry whose spec matches, so this order decides
         * priority. Disabled, by either the custom enabled attribute or the platform one, beats
         * focused, focused beats required, and the wildcard entry catches every remaining state as
         * normal.
         */
        public Drawable getDrawable() {
            final StateListDrawable res = new StateListDrawable();
            // A negated attribute id matches when that state is absent.
            res.addState(new int[] { - R.attr.state_view_enabled }, makeDisabledDrawable());
            res.addState(new int[] { - android.R.attr.state_enabled }, makeDisabledDrawable());
            res.addState(new int[] { android.R.attr.state_focused }, makeFocusedDrawable());
            res.addState(new int[] { R.attr.state_required }, makeRequiredDrawable());
            res.addState(StateSet.WILD_CARD, makeNormalDrawable());
            return res;
        }

        protected GradientDrawable makeRectangleShapeDrawable() {
            GradientDrawable shapeDrawable = new GradientDrawable();
            shapeDrawable.setShape(GradientDrawable.RECTANGLE);
            // GradientDrawable takes four x/y radius pairs clockwise from the top-left, so each
            // corner's value is repeated for both axes.
            shapeDrawable.setCornerRadii(new float[] {
                    cornerRadius.getTopLeft() * scale, cornerRadius.getTopLeft() * scale,
                    cornerRadius.getTopRight() * scale, cornerRadius.getTopRight() * scale,
                    cornerRadius.getBottomRight() * scale, cornerRadius.getBottomRight() * scale,
                    cornerRadius.getBottomLeft() * scale, cornerRadius.getBottomLeft() * scale
            });
            shapeDrawable.setColor(backgroundColor.getValue());
            // This stroke uses the normal outline colour; the state-specific makers overwrite it
            // for the required, focused and disabled variants.
            shapeDrawable.setStroke(outlineWidth, outline.getColor().getValue());
            return shapeDrawable;
        }

        protected LayerDrawable makeLayerDrawable(Drawable[] layers) {
            final LayerDrawable rect = new LayerDrawable(layers);
            // Insets of minus twice the stroke width on the left, top and right push those edges
            // outside the drawable's bounds, so only the bottom edge shows as an underline. With
            // outlineWidth 2, the left, top and right insets are -4 and the bottom inset is 0.
            rect.setLayerInset(0, -outlineWidth * 2, -outlineWidth * 2, -outlineWidth * 2, 0);
            return rect;
        }

        protected abstract Drawable makeDisabledDrawable();
        protected abstract Drawable makeRequiredDrawable();
        protected abstract Drawable makeFocusedDrawable();
        protected abstract Drawable makeNormalDrawable();
    }

    //-----------------------------------------------------------------------------------------

    private class BackgroundFactory {
        private String outlineStyle;
        private int scale;

        public BackgroundFactory(String outlineStyle, int scale) {
            this.scale = scale;
            this.outlineStyle = outlineStyle;
        }

        public Background getBackground() {
            Background res;
            // A null outline style throws here, because switching on a null String fails; any
            // unrecognised style falls through to the border background.
            switch (outlineStyle) {
                case "underline":
                    res = new UnderlineBackground(scale);
                    break;
                case "border":
                default:
                    res = new BorderBackground(scale);
                    break;
            }
            return res;
        }
    }

    //-----------------------------------------------------------------------------------------

    private class UnderlineBackground extends Background {

        public UnderlineBackground(int scale) {
            super(scale);
        }

        @Override
        protected Drawable makeDisabledDrawable() {
            GradientDrawable res = makeRectangleShapeDrawable();
            // The disabled underline is dashed, with 10-pixel dashes and gaps that are not
            // multiplied by scale, and it keeps the normal background fill.
            res.setStroke(outlineWidth, DEFAULT_DISABLED_OUTLINE_COLOR, 10, 10);
            return makeLayerDrawable(new Drawable[] { res });
        }

        @Override
        protected Drawable makeRequiredDrawable() {
            GradientDrawable res = makeRectangleShapeDrawable();
            res.setStroke(outlineWidth, outline.getRequiredColor().getValue());
            return makeLayerDrawable(new Drawable[] { res });
        }

        @Override
        protected Drawable makeFocusedDrawable() {
            GradientDrawable res = makeRectangleShapeDrawable();
            res.setStroke(outlineWidth, outline.getFocusedColor().getValue());
            return makeLayerDrawable(new Drawable[] { res });
        }

        @Override
        protected Drawable makeNormalDrawable() {
            GradientDrawable res = makeRectangleShapeDrawable();
            return makeLayerDrawable(new Drawable[] { res });
        }
    }

    //-----------------------------------------------------------------------------------------

    private class BorderBackground extends Background {

        public BorderBackground(int scale) {
            super(scale);
        }

        @Override
        protected Drawable makeDisabledDrawable() {
            GradientDrawable res = makeRectangleShapeDrawable();
            // Unlike the underline variant, the disabled border replaces both the fill and the
            // stroke colour with the resource defaults.
            res.setColor(DEFAULT_DISABLED_BACKGROUND_COLOR);
            res.setStroke(outlineWidth, DEFAULT_DISABLED_OUTLINE_COLOR);
            return res;
        }

        @Override
        protected Drawable makeRequiredDrawable() {
            GradientDrawable res = makeRectangleShapeDrawable();
            res.setStroke(outlineWidth, outline.getRequiredColor().getValue());
            return res;
        }

        @Override
        protected Drawable makeFocusedDrawable() {
            GradientDrawable res = makeRectangleShapeDrawable();
            res.setStroke(outlineWidth, outline.getFocusedColor().getValue());
            return res;
        }

        @Override
        protected Drawable makeNormalDrawable() {
            // The normal state uses the base shape unchanged: theme background plus normal outline
            // colour.
            return makeRectangleShapeDrawable();
        }
    }
}
