/*
 * Label control copied from a button, including its frame, that holds display text plus styling
 * settings. getText expands placeholders in the stored text on every call and never changes the
 * stored value. getTitle and setTitle route to the text, so title-based code sees the expanded
 * form. getFieldId exposes the text field id through HasFieldId.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.iap.PurchaseHelper;
import com.solrafen.norranex.utils.Utils;

/**
 * Describe label component.
 */
public class Label extends NorranexButton implements HasFieldId {
    public Label(NorranexButton button) {
        super(button);
        // The frame is copied explicitly from the source button after the parent copy constructor
        // has run.
        setFrame(button.getFrame());
    }

    // Label attributes
    private String autoHeight = "NO";
    private int adjustsFontSizeToWidth;
    private int color;
    private double fontSize;
    private double minFontSize;
    private int numberOfLines;
    private String text = "";
    private String textAlignment = "";
    private String verticalAlign = "";
    private String textVerticalAlignment = "";
    private FieldId textFieldId = FieldId.EMPTY;
    private int dataSourceId = -1;
    private boolean isForButton;

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public void setAdjustsFontSizeToWidth(int adjustsFontSizeToWidth) {
        this.adjustsFontSizeToWidth = adjustsFontSizeToWidth;
    }

    public void setAutoHeight(String autoHeight) {
        this.autoHeight = autoHeight;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setFontSize(double fontSize) {
        this.fontSize = fontSize;
    }

    public double getFontSize() {
        return fontSize;
    }

    public void setMinFontSize(double minFontSize) {
        this.minFontSize = minFontSize;
    }

    public void setNumberOfLines(int numberOfLines) {
        this.numberOfLines = numberOfLines;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Substitution runs in this order: purchase info first, then user tags for the current user,
     * then device tags, then subscription tags. A tag produced by an earlier step can therefore
     * still be replaced by a later one.
     */
    public String getText() {
        String label = text;
        label = PurchaseHelper.replacePurchasesInfo(label);
        return Utils.replaceSubscriptionTags(
                Utils.replaceDeviceTags(
                        UserLoginInfo.replaceUserTags(label, NorranexApplication.getInstance().getUserInfo())));
    }

    public void setTextAlignment(String textAlignment) {
        this.textAlignment = textAlignment;
    }

    public String getTextAlignment() {
        return textAlignment;
    }

    public void setTextFieldId(FieldId textFieldId) {
        this.textFieldId = textFieldId;
    }

    @Override
    public FieldId getFieldId() {
        return textFieldId;
    }

    public boolean isForButton() {
        return isForButton;
    }

    public void setForButton(boolean forButton) {
        isForButton = forButton;
    }

    /**
     * Returns expanded text, so setTitle(getTitle()) stores the expanded form in place of the
     * original placeholders.
     */
    @Override
    public String getTitle() {
        return getText();
    }

    @Override
    public void setTitle(String title) {
        setText(title);
    }

    public String getVerticalAlign() {
        return verticalAlign;
    }

    public void setVerticalAlign(String verticalAlign) {
        this.verticalAlign = verticalAlign;
    }
}
