/*
 * Holds a text input's settings, which are parsed from JSON when the object is built with the
 * three-argument constructor. The parent constructor consumes the shared JSON first. parseFromJson
 * then replaces the defaults for data type, default text, length limit, instructions, auto-growing
 * height, theme and payment field type. Placeholder, scrollability and field id come only from the
 * setters.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.interfaces.HasDefaultValue;

public class TextInput extends LoginSignUpInput implements HasFieldId, HasPaymentField, HasDefaultValue {

    private int maxValue;

    private DataType dataType = DataType.TEXT;
    private String defaultValue = "";
    private FieldId fieldId = FieldId.EMPTY;
    private String placeHolder = "";
    private boolean scrollable;
    private String inputThemeName;

    private boolean sendDataCopy = false;

    private Instructions instructions = null;

    private boolean autoExtension = false;
    private int maxHeight = 0;

    private String paymentFieldType = "_dontuse_";

    /**
     * This constructor reads no JSON, so every field keeps its declared default.
     */
    public TextInput(NorranexButton button) {
        super(button);
    }

    public TextInput(NorranexButton button, JsonObject json, int screenBaseWidth) {
        super(button, json);
        parseFromJson(json, screenBaseWidth);
    }

    private void parseFromJson(JsonObject json, int screenBaseWidth) {
        JsonElement dataTypeJson = json.get("dataType");
        if (dataTypeJson != null) {
            dataType = DataType.resolveType(dataTypeJson.getAsString());
        }

        JsonElement defaultValueJson = json.get("default");
        if (defaultValueJson != null) {
            defaultValue = defaultValueJson.getAsString();
        }

        JsonElement sendDataCopyJson = json.get("sendDataCopy");
        if (sendDataCopyJson != null) {
            // Compared as a string, so only a value that reads "1" enables copying; "true" leaves
            // it false.
            sendDataCopy = "1".equals(json.get("sendDataCopy").getAsString());
        }
        if (json.has("maxLength")) {
            maxValue = json.get("maxLength").getAsInt();
        }

        if (json.has("instructions")) {
            instructions = Instructions.fromJson(json.get("instructions").getAsJsonObject());
        }
        if (json.has("heightAutoExtension")) {
            autoExtension = "1".equals(json.get("heightAutoExtension").getAsString());
        }
        // heightAutoExtension must be parsed first, because inputMaxHeight is ignored unless
        // auto-extension is on. The height is scaled by screenBaseWidth, so inputMaxHeight 2 with
        // a base width of 360 gives 720. Without auto-extension, maxHeight stays 0.
        if (autoExtension) {
            if (json.has("inputMaxHeight")) {
                maxHeight = json.get("inputMaxHeight").getAsInt() * screenBaseWidth;
            }
        }
        if (json.has("inputTheme")) {
            inputThemeName = json.get("inputTheme").getAsString();
        }
        // Replaces the declared default payment field type with whatever
        // PaymentField.parseFromJson returns for this JSON.
        String paymentFieldType = PaymentField.parseFromJson(json);
        setPaymentFieldType(paymentFieldType);
    }

    public boolean getAutoExtension() {
        return autoExtension;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public String getInputThemeName() {
        return inputThemeName;
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public boolean isSendDataCopy() {
        return sendDataCopy;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public Instructions getInstructions() {
        return instructions;
    }

    @Override
    public String getPaymentFieldType() {
        return paymentFieldType;
    }

    public void setPaymentFieldType(String type) {
        paymentFieldType = type;
    }

}
