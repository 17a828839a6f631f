/*
 * Maps a PDF form field to a data source field, and is built by fromJson from one JSON mapping
 * object. Besides the inherited input and field ids, it stores the data source field type and a
 * flag for filling from the data source. It also holds the PDF field type, which fromControlType
 * derives from the control type string, and an optional list of sub-fields, each naming a data
 * source field and its type. dontUse reports whether the mapped field id is the payment DONT_USE
 * marker.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.ui.view.PDFForms.FieldType;

import java.util.ArrayList;

public class PdfFormDataMapping extends DataMapping {
    private boolean fillFromDs;
    private ArrayList<SubField> subFields = new ArrayList<>();

    /**
     * The keys pdfField, dsField, dsFieldType, fillFromDs and ctrlType are required: Gson's get
     * returns null for a missing key, so getAsString then throws a NullPointerException.
     */
    public static PdfFormDataMapping fromJson(JsonObject dataMappingJson) {
        PdfFormDataMapping mapping = new PdfFormDataMapping();
        mapping.setInputFieldId(dataMappingJson.get("pdfField").getAsString());
        mapping.setFieldId(dataMappingJson.get("dsField").getAsString());
        mapping.setFieldType(dataMappingJson.get("dsFieldType").getAsString());
        // Only the text "1" sets the flag; "0" or "true" give false. A JSON number 1 also reads as
        // "1".
        mapping.setFillFromDs("1".equals(dataMappingJson.get("fillFromDs").getAsString()));
        mapping.setPdfFieldType(fromControlType(dataMappingJson.get("ctrlType").getAsString()));

        // Sub-fields are optional, and each array element must be a JSON object with both dsField
        // and dsFieldType.
        if (dataMappingJson.has("subFields")) {
            JsonArray subFields = dataMappingJson.get("subFields").getAsJsonArray();
            for (JsonElement subField : subFields) {
                mapping.subFields.add(SubField.fromJson(subField.getAsJsonObject()));
            }
        }

        return mapping;
    }

    private FieldType pdfFieldType;
    private String fieldType;

    public FieldType getPdfFieldType() {
        return pdfFieldType;
    }

    public void setPdfFieldType(FieldType pdfFieldType) {
        this.pdfFieldType = pdfFieldType;
    }

    public boolean isFillFromDs() {
        return fillFromDs;
    }

    public void setFillFromDs(boolean fillFromDs) {
        this.fillFromDs = fillFromDs;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * Calling equals on the constant means a null field id gives false instead of throwing.
     */
    public boolean dontUse() {
        return PaymentField.DONT_USE.equals(getFieldId());
    }

    public static class SubField {
        private String dsField;
        private String dsFieldType;

        public String getDsField() {
            return dsField;
        }

        public static SubField fromJson(JsonObject json) {
            SubField field = new SubField();
            field.dsFieldType = json.get("dsFieldType").getAsString();
            field.dsField = json.get("dsField").getAsString();
            return field;
        }
    }

    /**
     * Returns the mapping's own list, so changes made by callers alter this mapping.
     */
    public ArrayList<SubField> getSubFields() {
        return subFields;
    }

    /**
     * Any string not listed, such as "sliderField", falls back to TEXT, the same result as
     * "textField".
     */
    public static FieldType fromControlType(String ctrlType) {

        FieldType type = FieldType.TEXT;
        switch (ctrlType) {
            case "textField":
                type = FieldType.TEXT;
                break;
            case "checkBoxField":
                type = FieldType.CHECKBOX;
                break;
            case "radioInput":
                type = FieldType.RADIO;
                break;
            case "dropdownField":
                type = FieldType.DROPDOWN;
                break;
            case "drawPField":
                type = FieldType.SIGNATURE;
                break;
            case "imageEField":
                type = FieldType.IMAGE;
                break;
            case "dateTimePField":
                type = FieldType.TEXT_DATE;
                break;
            case "audioPField":
                type = FieldType.AUDIO;
                break;
            case "mapPField":
                type = FieldType.MAP_IMAGE;
                break;
        }

        return type;

    }

}
