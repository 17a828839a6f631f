/*
 * Describes one column of a datasource and builds it from the app config. parseFromJson reads each
 * key through two helpers that accept missing keys and JSON null, so such keys fall back to
 * defaults instead of failing. The four constants name the system columns every record carries.
 * Two fields are equal when their id and field type match, whatever their name or flags, and
 * hashCode uses the same pair.
 */
package com.solrafen.norranex.database;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A field (column) of a datasource. The field type is one of "text", "numeric", "boolean",
 * "date", "time", "datetime", "location", "address", "image", "audio", "video", "enum".
 */
public class DataField implements Serializable {

    /**
     * Fixed, so stored serialized fields stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    public static final String PRIMARY_KEY = "norranex_primary_key";
    public static final String USER_ID = "norranex_userid";
    public static final String LAST_UPDATE = "norranex_last_update";
    public static final String IS_DELETED = "norranex_is_deleted";

    private String id;
    private String name;
    /**
     * Default type when none is set; parseFromJson falls back to the same value.
     */
    private String fieldType = "text";
    private boolean primaryKey;
    private boolean searchable;
    private boolean sortable;
    private boolean categoryField;
    private boolean hidden;
    /**
     * Starts empty rather than null, so callers can iterate it for fields without "EnumValues".
     */
    private List<String> enumValues = new ArrayList<>();

    /**
     * @return ids of the fields every record of a datasource has, set by the server or the device
     */
    public static List<String> getSystemFields() {
        // Arrays.asList gives a fixed-size list built on each call, so add or remove on it throws.
        return Arrays.asList(PRIMARY_KEY, USER_ID, LAST_UPDATE, IS_DELETED);
    }

    /**
     * Parses a field of the app configuration: {"Id", "Name", "FieldType", "PrimaryKey",
     * "Searchable", "Sortable", "CategoryField", "isHidden", "EnumValues"}.
     */
    public static DataField parseFromJson(JsonObject json) {
        DataField field = new DataField();
        // Id has no default, so a field without "Id" gets a null id.
        field.setId(getString(json, "Id", null));
        // The name falls back to the id just read, so this must follow setId; e.g. {"Id":"price"}
        // gives the name "price".
        field.setName(getString(json, "Name", field.getId()));
        field.setFieldType(getString(json, "FieldType", "text"));
        // Each flag is false when its key is missing or null.
        field.setPrimaryKey(getBoolean(json, "PrimaryKey"));
        field.setSearchable(getBoolean(json, "Searchable"));
        field.setSortable(getBoolean(json, "Sortable"));
        field.setCategoryField(getBoolean(json, "CategoryField"));
        // The key here is "isHidden", unlike the capitalised keys above.
        field.setHidden(getBoolean(json, "isHidden"));
        JsonElement enumValuesJson = json.get("EnumValues");
        // A missing or non-array value keeps the empty default list.
        if (enumValuesJson != null && enumValuesJson.isJsonArray()) {
            JsonArray enumValuesArray = enumValuesJson.getAsJsonArray();
            List<String> values = new ArrayList<>();
            for (int i = 0; i < enumValuesArray.size(); i++) {
                values.add(enumValuesArray.get(i).getAsString());
            }
            field.setEnumValues(values);
        }
        return field;
    }

    private static String getString(JsonObject json, String name, String defaultValue) {
        JsonElement element = json.get(name);
        // JSON null is treated like a missing key, because getAsString on a JSON null element
        // throws.
        return element != null && !element.isJsonNull() ? element.getAsString() : defaultValue;
    }

    private static boolean getBoolean(JsonObject json, String name) {
        JsonElement element = json.get(name);
        // Short-circuits to false before getAsBoolean is reached for missing or null elements.
        return element != null && !element.isJsonNull() && element.getAsBoolean();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public boolean isSortable() {
        return sortable;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    public boolean isCategoryField() {
        return categoryField;
    }

    public void setCategoryField(boolean categoryField) {
        this.categoryField = categoryField;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public List<String> getEnumValues() {
        return enumValues;
    }

    public void setEnumValues(List<String> enumValues) {
        this.enumValues = enumValues;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DataField)) return false;

        DataField that = (DataField) o;

        // Null-safe on both properties; name, flags and enum values are ignored, so a renamed
        // field with the same id and type is still equal.
        return (id != null ? id.equals(that.id) : that.id == null) &&
                (fieldType != null ? fieldType.equals(that.fieldType) : that.fieldType == null);
    }

    @Override
    public int hashCode() {
        // Built from the same two properties as equals, so equal fields hash alike; 31 mixes the
        // id hash with the type hash.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (fieldType != null ? fieldType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DataField{id=" + id + ", fieldType=" + fieldType + "}";
    }
}
