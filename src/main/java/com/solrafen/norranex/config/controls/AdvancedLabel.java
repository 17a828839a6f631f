/*
 * Holds the display settings of a label control: line count, HTML and auto-height, shrink and link
 * flags, alpha, alignment, text, two themes and a bound field. There is no parsing or logic here;
 * callers fill every value through the setters.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.config.themes.BackgroundLabelTheme;
import com.solrafen.norranex.config.themes.TextLabelTheme;

public class AdvancedLabel extends NorranexButton implements HasFieldId {

    private int lines = 0;
    private boolean isHtml;
    private boolean autoHeight;
    private boolean autoShrink;
    private boolean autoLink;
    private double alpha = 1;
    private int alignment;
    private TextLabelTheme textLabelTheme;
    private String text;
    /**
     * Starts as FieldId.EMPTY, so getFieldId does not return null unless null is set.
     */
    private FieldId fieldId = FieldId.EMPTY;
    private BackgroundLabelTheme backgroundLabelTheme;

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void setAutoShrink(boolean autoShrink) {
        this.autoShrink = autoShrink;
    }

    public boolean isAutoShrink() {
        return autoShrink;
    }

    public void setAutoLink(boolean autoLink) {
        this.autoLink = autoLink;
    }

    public boolean isAutoLink() {
        return autoLink;
    }

    public int getLines() {
        return lines;
    }

    public void setLines(int lines) {
        this.lines = lines;
    }

    public boolean isHtml() {
        return isHtml;
    }

    /**
     * Writes the isHtml field, which is read back through isHtml().
     */
    public void setHtml(boolean html) {
        isHtml = html;
    }

    public double getAlpha() {
        return alpha;
    }

    public void setAlpha(double alpha) {
        this.alpha = alpha;
    }

    public boolean isAutoHeight() {
        return autoHeight;
    }

    public void setAutoHeight(boolean autoHeight) {
        this.autoHeight = autoHeight;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    public TextLabelTheme getTextLabelTheme() {
        return textLabelTheme;
    }

    public void setTextLabelTheme(TextLabelTheme textLabelTheme) {
        this.textLabelTheme = textLabelTheme;
    }

    public BackgroundLabelTheme getBackgroundLabelTheme() {
        return backgroundLabelTheme;
    }

    public void setBackgroundLabelTheme(BackgroundLabelTheme backgroundLabelTheme) {
        this.backgroundLabelTheme = backgroundLabelTheme;
    }
}
