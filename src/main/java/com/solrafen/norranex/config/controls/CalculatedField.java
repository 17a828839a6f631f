/*
 * Builds a calculated input control from its JSON definition. The JSON constructor hands the
 * object to LoginSignUpInput, then parseFromJson reads controlType to choose the result DataType
 * and the key holding the field id. It goes on to read the formula, name, visibility, frame, font,
 * alignment, recalculation flag, payment field type and input theme. Font size is multiplied by
 * the config scale, and color goes through Config.jsonToColor. The string-id constructor makes an
 * instance that keeps every default, because no parsing runs.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FieldId;

public class CalculatedField extends LoginSignUpInput implements HasFieldId, HasPaymentField {

    private String formula = "";
    private String placeHolder = "";
    /**
     * Starts as FieldId.EMPTY, as fieldType starts null; both stay so when controlType matches no
     * case.
     */
    private FieldId calculatedFieldId = FieldId.EMPTY;
    private boolean isVisible;
    private DataType fieldType;

    private boolean showFrame;
    private Integer fontColor = null;
    private double fontSize;
    private Alignment alignment = Alignment.LEFT;
    private boolean recalculateOnSubmit = false;
    /**
     * Non-text fields are set back to this same "_dontuse_" string during parsing.
     */
    private String paymentFieldType = "_dontuse_";
    private String inputThemeName;

    /**
     * Superclass parsing runs first, then parseFromJson reads the same object; a required key
     * missing here throws and aborts construction.
     */
    public CalculatedField(NorranexButton button, JsonObject jsonObject, Config config) {
        super(button, jsonObject);
        parseFromJson(jsonObject, config);
    }

    /**
     * Leaves every setting at its default, with fieldType null.
     */
    public CalculatedField(String controlId) {
        setControlId(controlId);
    }

    private void parseFromJson(JsonObject control, Config config) {
        // controlType is required. A missing key makes get return null and getAsString throw, and
        // nothing here catches it.
        String controlType = control.get("controlType").getAsString();

        // Each case picks the result type and the key holding the field id; an absent id key
        // leaves FieldId.EMPTY. An unknown controlType matches no case, and parsing continues with
        // fieldType null.
        switch (controlType) {
            case "NumberCalculatedField":
                setTypeCalculatedField(DataType.NUMBER);
                if (control.get("numberCalculatedFieldId") != null)
                    setFieldId(FieldId.parseFromJson(control, "numberCalculatedFieldId"));
                break;
            case "DatetimeCalculatedField":
                // A missing resultFormat and an unrecognized value both fall back to DATETIME.
                if (control.has("resultFormat")) {
                    String typeText = control.get("resultFormat").getAsString();
                    switch (typeText){
                        case "date":
                            setTypeCalculatedField(DataType.DATE);
                            break;
                        case "time":
                            setTypeCalculatedField(DataType.TIME);
                            break;
                        case "datetime":
                        default:
                            setTypeCalculatedField(DataType.DATETIME);
                            break;
                    }
                } else {
                    setTypeCalculatedField(DataType.DATETIME);
                }

                if (control.get("datetimeCalculatedFieldId") != null)
                    setFieldId(FieldId.parseFromJson(control, "datetimeCalculatedFieldId"));
                break;
            case "TextCalculatedField":
                setTypeCalculatedField(DataType.TEXT);
                if (control.get("textCalculatedFieldId") != null)
                    setFieldId(FieldId.parseFromJson(control, "textCalculatedFieldId"));
                break;
        }
        // formula and name are required, unlike the keys read below.
        setFormula(control.get("formula").getAsString());
        setName(control.get("name").getAsString());

        if (control.get("parameterName") != null)
            setParameterName(control.get("parameterName").getAsString());

        if (control.get("placeHolder") != null)
            setPlaceHolder(control.get("placeHolder").getAsString());

        // Flags count as on only for the integer 1, so 0 or 2 mean off. isVisible and frameShown
        // default to true when absent, while an absent isSharingEnabled leaves the inherited
        // value.
        if (control.get("isVisible") != null) setVisible(control.get("isVisible").getAsInt() == 1);
        else setVisible(true);

        if (control.get("isSharingEnabled") != null)
            setSharingEnabled(control.get("isSharingEnabled").getAsInt() == 1);

        if (control.get("frameShown") != null) setShowFrame(control.get("frameShown").getAsInt() == 1);
        else setShowFrame(true);

        // Size is scaled by the config factor, so 14 with scale 1.5 gives 21.0; without the key it
        // stays 0.0.
        if (control.get("fontSize") != null)
            setFontSize((control.get("fontSize").getAsDouble() * config.getScale()));

        // Color stays null when the key is absent.
        if (control.get("color") != null)
            setFontColor(Config.jsonToColor(control.get("color").getAsJsonObject()));

        // An unknown alignment string falls to LEFT, and an absent key keeps the LEFT default too.
        if (control.get("alignment") != null) {
            String alignmInts = control.get("alignment").getAsString();
            switch (alignmInts) {
                case "right":
                    setAlignment(Alignment.RIGHT);
                    break;
                case "center":
                    setAlignment(Alignment.CENTER);
                    break;
                case "justify":
                    setAlignment(Alignment.JUSTIFY);
                    break;
                case "left":
                default:
                    setAlignment(Alignment.LEFT);
                    break;
            }
        }

        // Stays false when the key is absent.
        if (control.has("recalculateOnSubmit")) {
            recalculateOnSubmit = control.get("recalculateOnSubmit").getAsInt() == 1;
        }

        // Only text fields read a payment field type from the JSON.
        if ("TextCalculatedField".equals(controlType)) {
            String paymentFieldType = PaymentField.parseFromJson(control);
            setPaymentFieldType(paymentFieldType);
        } else {
            setPaymentFieldType("_dontuse_");
        }

        // The theme name stays null when inputTheme is absent.
        if (control.has("inputTheme")) {
            inputThemeName = control.get("inputTheme").getAsString();
        }
    }

    public String getInputThemeName() {
        return inputThemeName;
    }

    @Override
    public FieldId getFieldId() {
        return calculatedFieldId;
    }

    /**
     * Not public; parsing sets it from the type-specific id key.
     */
    protected void setFieldId(FieldId calculatedFieldId) {
        this.calculatedFieldId = calculatedFieldId;
    }

    public String getPlaceHolder() {
        return this.placeHolder;
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getFormula() {
        return this.formula;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    public DataType getFieldType() {
        return fieldType;
    }

    public void setTypeCalculatedField(DataType typeCalculatedField) {
        this.fieldType = typeCalculatedField;
    }

    public boolean isShowFrame() {
        return showFrame;
    }

    public void setShowFrame(boolean showFrame) {
        this.showFrame = showFrame;
    }

    public Integer getFontColor() {
        return fontColor;
    }

    public void setFontColor(Integer fontColor) {
        this.fontColor = fontColor;
    }

    public double getFontSize() {
        return fontSize;
    }

    public void setFontSize(double fontSize) {
        this.fontSize = fontSize;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

    public boolean isRecalculateOnSubmit() {
        return recalculateOnSubmit;
    }

    @Override
    public String getPaymentFieldType() {
        return paymentFieldType;
    }

    public void setPaymentFieldType(String paymentFieldType) {
        this.paymentFieldType = paymentFieldType;
    }

    /**
     * Matches the JSON alignment strings left, right, center and justify.
     */
    public enum Alignment {LEFT, RIGHT, CENTER, JUSTIFY}
}
