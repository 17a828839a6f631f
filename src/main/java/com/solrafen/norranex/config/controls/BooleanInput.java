/*
 * Yes/no input read from JSON after the base login/sign-up parse. The optional "booleanInputType"
 * picks the default or checkbox form. The default form reads yes/no labels and the checkbox form
 * reads yes/no images, while both forms read the yes and no values. The payment field type comes
 * from PaymentField.parseFromJson. The one-argument constructor reads nothing, so every value
 * keeps its default.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.FieldId;

public class BooleanInput extends LoginSignUpInput implements HasFieldId, HasPaymentField {
    private String yesLabel = "";
    private String noLabel = "";
    private String yesValue = "";
    private String noValue = "";
    private FieldId fieldId = FieldId.EMPTY;
    private String noImage = "";
    private String yesImage = "";
    private BooleanInputType type = BooleanInputType.DEFAULT;
    /**
     * Kept only until the JSON constructor replaces it with the value from
     * PaymentField.parseFromJson.
     */
    private String paymentFieldType = "_dontuse_";

    public BooleanInput(NorranexButton button) {
        super(button);
    }

    public BooleanInput(NorranexButton button, JsonObject json) {
        super(button, json);
        // Runs after the superclass has handled the same JSON object.
        parseFromJson(json);
    }


    private void parseFromJson(JsonObject json) {
        JsonElement jsonType = json.get("booleanInputType");
        // Optional key; when absent the type stays DEFAULT.
        if (jsonType != null) {
            setType(jsonType.getAsString());
        }

        // Only the pair for the chosen type is read, and those keys are required; the other pair
        // keeps its empty-string defaults.
        switch (getType()) {
            case DEFAULT:
                setYesLabel(json.get("yesLabel").getAsString());
                setNoLabel(json.get("noLabel").getAsString());
                break;
            case CHECKBOX:
                setYesImage(json.get("yesImage").getAsString());
                setNoImage(json.get("noImage").getAsString());
                break;
        }

        // Required for both types; a missing key makes get return null and getAsString throw.
        setYesValue(json.get("yesValue").getAsString());
        setNoValue(json.get("noValue").getAsString());

        String paymentFieldType = PaymentField.parseFromJson(json);
        setPaymentFieldType(paymentFieldType);
    }

    public enum BooleanInputType {DEFAULT, CHECKBOX}

    public String getYesLabel() {
        return yesLabel;
    }

    public void setYesLabel(String yesLabel) {
        this.yesLabel = yesLabel;
    }

    public String getNoLabel() {
        return noLabel;
    }

    public void setNoLabel(String noLabel) {
        this.noLabel = noLabel;
    }

    public String getYesValue() {
        return yesValue;
    }

    public void setYesValue(String yesValue) {
        this.yesValue = yesValue;
    }

    public String getNoValue() {
        return noValue;
    }

    public void setNoValue(String noValue) {
        this.noValue = noValue;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    /**
     * Matches are exact and case-sensitive: "checkbox" selects CHECKBOX, but "Checkbox" or any
     * other string leaves the current type unchanged. A null argument throws a
     * NullPointerException.
     */
    public void setType(String type) {
        if (type.equals("default")) {
            this.type = BooleanInputType.DEFAULT;
        } else if (type.equals("checkbox")) {
            this.type = BooleanInputType.CHECKBOX;
        }
    }

    public BooleanInputType getType() {
        return type;
    }

    public String getNoImage() {
        return noImage;
    }

    public void setNoImage(String noImage) {
        this.noImage = noImage;
    }

    public String getYesImage() {
        return yesImage;
    }

    public void setYesImage(String yesImage) {
        this.yesImage = yesImage;
    }


    @Override
    public String getPaymentFieldType() {
        return paymentFieldType;
    }

    public void setPaymentFieldType(String paymentFieldType) {
        this.paymentFieldType = paymentFieldType;
    }
}
