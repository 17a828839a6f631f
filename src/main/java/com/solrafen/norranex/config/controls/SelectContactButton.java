/*
 * Holds the contact-field mappings of a button. setFieldsFromJsonArray turns the config array into
 * FieldValue pairs of an input control id and a formula, and getFields hands them out.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a contact and fills the given inputs with its data: each field has an input control id and a
 * contact tag such as &lt;personFirstName&gt;.
 */
public class SelectContactButton extends NorranexButton {

    private List<FieldValue> fields = new ArrayList<>();

    public SelectContactButton(NorranexButton button) {
        super(button);
    }

    /**
     * Builds a fresh list and swaps it in only at the end, so an element that throws leaves the
     * previous mappings in place.
     */
    public void setFieldsFromJsonArray(JsonArray fieldsJson) {
        List<FieldValue> result = new ArrayList<>();
        for (int i = 0; i < fieldsJson.size(); i++) {
            // Every element must be an object, or getAsJsonObject throws.
            JsonObject fieldJson = fieldsJson.get(i).getAsJsonObject();
            // Entries missing either key are skipped; e.g.
            // [{"fieldId":"a","formula":"b"},{"fieldId":"c"}] yields one pair ("a","b").
            if (fieldJson.has("fieldId") && fieldJson.has("formula")) {
                result.add(new FieldValue(fieldJson.get("fieldId").getAsString(),
                        fieldJson.get("formula").getAsString()));
            }
        }
        fields = result;
    }

    public List<FieldValue> getFields() {
        return fields;
    }

    /**
     * Immutable pair of an input control id and the formula that fills it.
     */
    public static class FieldValue {
        private final String fieldId;
        private final String formula;

        public FieldValue(String fieldId, String formula) {
            this.fieldId = fieldId;
            this.formula = formula;
        }

        public String getFieldId() {
            return fieldId;
        }

        public String getFormula() {
            return formula;
        }
    }
}
