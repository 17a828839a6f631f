/*
 * Turns the "categoryBinding" JSON of a datasource into four read-only values; parseFromJson is
 * the only code that fills them, because the fields have no setters. Any key that is absent or
 * JSON null keeps its default: 0 for the child datasource id and null for the three field names.
 */
package com.solrafen.norranex.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * "categoryBinding" settings: records of this datasource are categories of a child datasource.
 */
public class DataSourceBindingSettings {

    private int childDsId;
    private String childIdField;
    private String idField;
    private String labelField;

    public static DataSourceBindingSettings parseFromJson(JsonObject json) {
        DataSourceBindingSettings settings = new DataSourceBindingSettings();
        JsonElement element = json.get("childDsId");
        if (element != null && !element.isJsonNull()) {
            // A present value of the wrong kind, such as non-numeric text in "childDsId", makes
            // the Gson getter throw, so the whole parse fails instead of falling back to the
            // default.
            settings.childDsId = element.getAsInt();
        }
        element = json.get("childIdField");
        if (element != null && !element.isJsonNull()) {
            settings.childIdField = element.getAsString();
        }
        element = json.get("idField");
        if (element != null && !element.isJsonNull()) {
            settings.idField = element.getAsString();
        }
        element = json.get("labelField");
        if (element != null && !element.isJsonNull()) {
            settings.labelField = element.getAsString();
        }
        return settings;
    }

    public int getChildDsId() {
        return childDsId;
    }

    public String getChildIdField() {
        return childIdField;
    }

    public String getIdField() {
        return idField;
    }

    public String getLabelField() {
        return labelField;
    }
}
