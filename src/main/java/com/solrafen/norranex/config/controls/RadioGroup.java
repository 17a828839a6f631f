/*
 * Radio group form input carrying a field id, an optional web parameter name and a data type, with
 * the last two parsed from JSON.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FieldId;

public class RadioGroup extends FormInput implements HasFieldId {
    private FieldId fieldId = FieldId.EMPTY;
    private String webParamName;
    private DataType dataType = DataType.TEXT;

    /**
     * This no-argument form skips parsing, so webParamName stays null and dataType stays TEXT.
     */
    public RadioGroup() {
    }

    public RadioGroup(NorranexButton button, JsonObject json, Config config) {
        super(button);
        parseFromJson(json, config);
    }

    /**
     * Both keys are optional; when absent, webParamName stays null and dataType keeps its TEXT
     * default.
     */
    private void parseFromJson(JsonObject json, Config config) {
        JsonElement webParamNameJson = json.get("webParamName");
        if (webParamNameJson != null) {
            webParamName = webParamNameJson.getAsString();
        }

        JsonElement dataTypeJson = json.get("dataType");
        if (dataTypeJson != null) {
            dataType = DataType.resolveType(dataTypeJson.getAsString());
        }
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    public DataType getDataType() {
        return dataType;
    }
}
