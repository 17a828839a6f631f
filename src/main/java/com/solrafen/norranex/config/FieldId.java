/*
 * Holds a field identifier that is either one id or a map from data-source id to id. It is parsed
 * from a JSON string or from an array of {dsId, fieldId} objects. Angle brackets are stripped from
 * every id on input. Lookups by data source fall back to the single id, and the sentinel
 * "_dontuse_" or a blank id marks a field as unused.
 */
package com.solrafen.norranex.config;

import android.util.SparseArray;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.database.DataField;

import org.apache.commons.lang3.StringUtils;

public class FieldId {

    /**
     * A shared instance left at the "_dontuse_" default, so isDontUse() reports true for it.
     */
    public static final FieldId EMPTY = new FieldId();

    private String fieldId = "_dontuse_";
    /**
     * Null for single ids; otherwise keyed by data-source id.
     */
    private SparseArray<String> fieldIds;
    private boolean isMultiId = false;

    public static FieldId parseFromJson(JsonElement json, String propertyKey) {
        JsonObject jsonObject = json.getAsJsonObject();
        JsonElement fieldIdJson = jsonObject.get(propertyKey);
        return parseFromJson(fieldIdJson);
    }

    /**
     * A JSON array is read as per-data-source ids; anything else goes through getAsString, so the
     * element must be non-null and not JSON null.
     */
    public static FieldId parseFromJson(JsonElement fieldIdJson) {
        FieldId idStorage = new FieldId();
        if (fieldIdJson.isJsonArray()) {
            parseMultiId(idStorage, fieldIdJson.getAsJsonArray());
        } else {
            parseSingleId(idStorage, fieldIdJson.getAsString());
        }
        return idStorage;
    }

    public static FieldId fromString(String string) {
        FieldId fieldId = new FieldId();
        parseSingleId(fieldId, string);
        return fieldId;
    }

    public static FieldId fromDataField(DataField dataField) {
        FieldId fieldId = new FieldId();
        parseSingleId(fieldId, dataField.getId());
        return fieldId;
    }

    private static void parseSingleId(FieldId idStorage, String string) {
        idStorage.isMultiId = false;
        idStorage.fieldId = prepareFieldId(string);
    }

    private static void parseMultiId(FieldId idStorage, JsonArray fieldIdJsonArray) {
        idStorage.isMultiId = true;
        SparseArray<String> fieldIds = new SparseArray<>(fieldIdJsonArray.size());
        for (JsonElement fieldIdJsonEl : fieldIdJsonArray) {
            JsonObject fieldIdJsonObject = fieldIdJsonEl.getAsJsonObject();
            int dataSourceId = fieldIdJsonObject.get("dsId").getAsInt();
            String fieldId = prepareFieldId(fieldIdJsonObject.get("fieldId").getAsString());
            // A repeated dsId keeps the later fieldId, since put replaces the earlier entry.
            fieldIds.put(dataSourceId, fieldId);
        }
        idStorage.fieldIds = fieldIds;
    }

    private static String prepareFieldId(String fieldId) {
        return fieldId.replace("<", "").replace(">", "");
    }

    public String getId() {
        // For a multi id, this returns the entry with the lowest dsId, because SparseArray keeps
        // its keys sorted.
        return isMultiId ? getFirstFieldId() : fieldId;
    }

    public String getId(Integer dataSourceId) {
        // Uses the map only when it has entries and an id is given; a dsId missing from the map
        // yields null, which isDontUse treats as unused. Otherwise it falls back to getId().
        return fieldIds != null && fieldIds.size() > 0 && dataSourceId != null
                ? fieldIds.get(dataSourceId) : getId();
    }

    public boolean isDontUse() {
        return isDontUse(getId());
    }

    public boolean isDontUse(Integer datasourceId) {
        return isDontUse(getId(datasourceId));
    }

    private boolean isDontUse(String fieldId) {
        // Null, blank strings such as "  ", and the sentinel all count as unused.
        return StringUtils.isBlank(fieldId) || "_dontuse_".equals(fieldId);
    }

    private String getFirstFieldId() {
        return fieldIds.valueAt(0);
    }

}
