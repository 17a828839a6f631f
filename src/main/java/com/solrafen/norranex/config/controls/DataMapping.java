/*
 * Pairs a field id with an input field id, both plain strings that stay null until set.
 */
package com.solrafen.norranex.config.controls;

public class DataMapping {
    private String fieldId;
    private String inputFieldId;

    public String getInputFieldId() {
        return inputFieldId;
    }

    public void setInputFieldId(String inputFieldId) {
        this.inputFieldId = inputFieldId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }
}
