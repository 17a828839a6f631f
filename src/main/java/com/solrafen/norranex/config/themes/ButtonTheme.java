/*
 * Builds a button's background from the buttonTheme JSON: a solid or gradient fill for the normal
 * state, optionally rounded, bordered and shadowed, and a solid press color for the pressed state.
 * The static parseFromJson is the entry point. It runs the constructor, which scales the default
 * sizes and lets ControlTheme read the shared settings, then sets corners and shadow and parses
 * the gradient and border. The make methods later read the resulting flags and sizes, and
 * getBackgroundDrawable combines them into a cached StateListDrawable.
 */
package com.solrafen.norranex.config.themes;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.ui.drawable.SGradientDrawable;

public class ButtonTheme extends ControlTheme {

    /**
     * True only when the gradient type, a direction for linear gradients, and at least two colors
     * were all parsed.
     */
    private boolean hasBackgroundGradient = false;
    private GradientDrawable.Orientation gradientOrientation = null;
    /**
     * -1 means no known gradient type; otherwise it holds a GradientDrawable type constant.
     */
    private int gradientType = -1;
    private int[] gradientColors = null;
    private boolean hasRoundedCorners = false;
    private boolean hasShadow = false;
    private boolean hasBoarder = false;
    private int borderColor = 0;
    private int boarderWidth = 0;
    final private int defaultCornerRadius;
    final private int defaultShadow;
    final private int defaultPadding;
    @SuppressWarnings("unused")
    private String fontStyle = "";
    private Drawable backgroundDrawable = null;

    /**
     * Each default size is the scale times a base value, truncated: at scale 1.5 the corner radius
     * is 15, the shadow 4 (from 4.5) and the padding 7 (from 7.5).
     */
    public ButtonTheme(JsonObject jsonConfig, Config config) {
        double scale = config.getScale();
        defaultCornerRadius = (int) (10 * scale);
        defaultShadow = (int) (3 * scale);
        defaultPadding = (int) (5 * scale);
        super.parseFromJsonConfig(jsonConfig, config);
    }

    /**
     * Returns null when buttonTheme is absent or not an object. roundedCorners and shadow are on
     * only when their value is exactly 1.
     */
    public static ButtonTheme parseFromJson(JsonObject jsonConfig, Config config) {
        ButtonTheme theme;
        boolean hasButtonTheme = jsonConfig.has("buttonTheme") && jsonConfig.get("buttonTheme").isJsonObject();
        if (hasButtonTheme) {
            JsonObject buttonThemeJson = jsonConfig.get("buttonTheme").getAsJsonObject();
            theme = new ButtonTheme(buttonThemeJson, config);
            if (buttonThemeJson.has("roundedCorners")) {
                theme.hasRoundedCorners = buttonThemeJson.get("roundedCorners").getAsInt() == 1;
            }
            if (buttonThemeJson.has("shadow")) {
                theme.hasShadow = buttonThemeJson.get("shadow").getAsInt() == 1;
            }
            theme.parseGradientFromJson(buttonThemeJson);
            theme.parseBoarderFromJson(buttonThemeJson, config);
        } else {
            theme = null;
        }
        return theme;
    }

    /**
     * Each stage can stop the gradient. An unknown type keeps gradientType at -1, a linear
     * gradient without a known direction returns early, and fewer than two colors leave
     * hasBackgroundGradient false. In each of these cases the button falls back to a solid
     * background. Radial gradients skip the direction check. For example, type linear, direction
     * to_right and three colors give a left-to-right gradient of those colors.
     */
    private void parseGradientFromJson(JsonObject jsonConfig) {
        if (jsonConfig.has("backgroundGradient") && jsonConfig.get("backgroundGradient").isJsonObject()) {
            JsonObject gradientJson = jsonConfig.get("backgroundGradient").getAsJsonObject();

            String type;
            if (gradientJson.has("type")) {
                type = gradientJson.get("type").getAsString();
                gradientType = getType(type);
            }
            if (gradientType != -1) {

                String direction;
                if (gradientType == GradientDrawable.LINEAR_GRADIENT) {
                    if (gradientJson.has("direction")) {
                        direction = gradientJson.get("direction").getAsString();
                        gradientOrientation = getOrientation(direction);
                    }
                    if (gradientOrientation == null) {
                        return;
                    }
                }

                if (gradientJson.has("colors") && gradientJson.get("colors").isJsonArray()) {
                    JsonArray colorsJson = gradientJson.get("colors").getAsJsonArray();
                    gradientColors = new int[colorsJson.size()];

                    for (int i = 0; i < colorsJson.size(); i++) {
                        JsonObject colorJson = colorsJson.get(i).getAsJsonObject();
                        gradientColors[i] = Config.jsonToColor(colorJson);
                    }

                    hasBackgroundGradient = colorsJson.size() >= 2;
                }
            }
        }
    }

    /**
     * A border needs both color and width: a color without a width sets borderColor but leaves the
     * border off, and a width alone is ignored. Width is scaled and truncated, so 1.5 at scale 2
     * gives 3.
     */
    private void parseBoarderFromJson(JsonObject jsonConfig, Config config) {
        if (jsonConfig.has("border") && jsonConfig.get("border").isJsonObject()) {
            JsonObject borderJson = jsonConfig.get("border").getAsJsonObject();
            if (borderJson.has("color")) {
                JsonObject colorJson = borderJson.get("color").getAsJsonObject();
                borderColor = Config.jsonToColor(colorJson);

                if (borderJson.has("width")) {
                    double width = borderJson.get("width").getAsDouble();
                    boarderWidth = (int) (config.getScale() * width);
                    hasBoarder = true;
                }
            }
        }
    }

    /**
     * Maps a direction naming where the gradient ends to the Android orientation naming start and
     * end, so to_bottom becomes TOP_BOTTOM; unknown text gives null.
     */
    private GradientDrawable.Orientation getOrientation(String direction) {
        GradientDrawable.Orientation orientation;
        switch (direction) {
            case "to_bottom":
                orientation = GradientDrawable.Orientation.TOP_BOTTOM;
                break;
            case "to_top":
                orientation = GradientDrawable.Orientation.BOTTOM_TOP;
                break;
            case "to_right":
                orientation = GradientDrawable.Orientation.LEFT_RIGHT;
                break;
            case "to_left":
                orientation = GradientDrawable.Orientation.RIGHT_LEFT;
                break;
            case "to_bottom_right":
                orientation = GradientDrawable.Orientation.TL_BR;
                break;
            case "to_top_left":
                orientation = GradientDrawable.Orientation.BR_TL;
                break;
            case "to_bottom_left":
                orientation = GradientDrawable.Orientation.TR_BL;
                break;
            case "to_top_right":
                orientation = GradientDrawable.Orientation.BL_TR;
                break;
            default:
                orientation = null;
                break;
        }
        return orientation;
    }

    private int getType(String type) {
        int gradientType;
        switch (type) {
            case "linear":
                gradientType = GradientDrawable.LINEAR_GRADIENT;
                break;
            case "radial":
                gradientType = GradientDrawable.RADIAL_GRADIENT;
                break;
            default:
                gradientType = -1;
                break;
        }
        return gradientType;
    }


    /**
     * The pressed entry must come before the wildcard, because StateListDrawable uses the first
     * matching entry and the wildcard matches every state.
     */
    private Drawable makeStateListDrawable() {
        StateListDrawable listDrawable = new StateListDrawable();
        listDrawable.addState(new int[]{android.R.attr.state_pressed}, makeBackgroundDrawablePressed());
        listDrawable.addState(StateSet.WILD_CARD, makeBackgroundDrawableNormal());
        return listDrawable;
    }

    private Drawable makeBackgroundDrawableNormal() {
        return hasBackgroundGradient ? makeGradientDrawable() : makeSolidDrawable(getBackgroundColor());
    }

    /**
     * The pressed look is always the solid press color, even when the normal state uses a
     * gradient.
     */
    private Drawable makeBackgroundDrawablePressed() {
        return makeSolidDrawable(getPressColor());
    }

    /**
     * A radial gradient also gets gradient radius 0.5f; corners, border and shadow are applied
     * just as in makeSolidDrawable.
     */
    private Drawable makeGradientDrawable() {
        SGradientDrawable gradientDrawable = new SGradientDrawable(gradientOrientation, gradientColors);
        if (gradientType == GradientDrawable.RADIAL_GRADIENT) {
            gradientDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            gradientDrawable.setGradientRadius(0.5f);
        }
        if (hasRoundedCorners) {
            gradientDrawable.setCornerRadius(defaultCornerRadius);
        }
        if (hasBoarder) {
            gradientDrawable.setStroke(boarderWidth, borderColor);
        }
        if (hasShadow) {
            gradientDrawable.setShadow(defaultShadow);
        }
        return gradientDrawable;
    }

    private Drawable makeSolidDrawable(int color) {
        SGradientDrawable solidDrawable = new SGradientDrawable();
        solidDrawable.setColor(color);
        if (hasRoundedCorners) {
            solidDrawable.setCornerRadius(defaultCornerRadius);
        }
        if (hasBoarder) {
            solidDrawable.setStroke(boarderWidth, borderColor);
        }
        if (hasShadow) {
            solidDrawable.setShadow(defaultShadow);
        }
        return solidDrawable;
    }

    /**
     * Built once, then each call returns a new drawable from the shared constant state, so views
     * get separate instances of the same look.
     */
    public Drawable getBackgroundDrawable() {
        if (backgroundDrawable == null) {
            backgroundDrawable = makeStateListDrawable();
        }
        return backgroundDrawable.getConstantState().newDrawable();
    }

    /**
     * Padding grows with the border width: at scale 2 with border width 1, horizontal padding is
     * 10 + 2 = 12 and vertical padding is 2.
     */
    public int getTextPaddingHorizontal() {
        return defaultPadding + boarderWidth;
    }

    public int getTextPaddingVertical() {
        return boarderWidth;
    }
}
