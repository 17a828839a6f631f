/*
 * Holds an input outline's style string, three colors and an int width. Each setter returns this
 * so a theme can be built in one chain, such as new Outline().setStyle("underline").setWidth(1).
 * Colors stay null and the width 0 until set.
 */
package com.solrafen.norranex.config.themes.common;

/**
 * The outline of an input: "border" (all round) or "underline", with its colors for the normal,
 * focused and required states.
 */
public class Outline {
    /**
     * Kept as a raw string; nothing in this class limits it to the two styles.
     */
    private String style;
    private Color color;
    private Color focusedColor;
    private Color requiredColor;
    private int width;

    public String getStyle() {
        return style;
    }

    public Outline setStyle(String style) {
        this.style = style;
        return this;
    }

    public Color getColor() {
        return color;
    }

    public Outline setColor(Color color) {
        this.color = color;
        return this;
    }

    public Color getFocusedColor() {
        return focusedColor;
    }

    public Outline setFocusedColor(Color focusedColor) {
        this.focusedColor = focusedColor;
        return this;
    }

    public Color getRequiredColor() {
        return requiredColor;
    }

    public Outline setRequiredColor(Color requiredColor) {
        this.requiredColor = requiredColor;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public Outline setWidth(int width) {
        this.width = width;
        return this;
    }
}
