/*
 * Reads the "common" block of a datasource's settings JSON into a mutable holder. parseFromJson
 * fills it through the public setters, so a parsed object can still be changed afterwards. Keys
 * that are absent or JSON null keep their defaults: null cache mode, 0 for the data id and time
 * zone, false for the local copy flag and GLOBAL for the scope.
 */
package com.solrafen.norranex.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * "common" settings of a datasource.
 */
public class DataSourceCommonSettings {

    private String cacheMode;
    private int dataId;
    /**
     * GLOBAL is replaced only when "scope" is present and not JSON null; its text is then turned
     * into a Scope by DataSource.Scope.fromValue.
     */
    private DataSource.Scope scope = DataSource.Scope.GLOBAL;
    private int timeZone;
    // a local datasource takes a copy of the server data once
    private boolean copyDataAtLocal;

    public static DataSourceCommonSettings parseFromJson(JsonObject json) {
        DataSourceCommonSettings settings = new DataSourceCommonSettings();
        JsonElement element = json.get("cacheMode");
        if (element != null && !element.isJsonNull()) {
            settings.setCacheMode(element.getAsString());
        }
        element = json.get("dataId");
        if (element != null && !element.isJsonNull()) {
            // Gson's getAsInt accepts a JSON number or numeric text such as "12"; anything else
            // throws, and the whole parse fails rather than leaving 0.
            settings.setDataId(element.getAsInt());
        }
        element = json.get("scope");
        if (element != null && !element.isJsonNull()) {
            settings.setScope(DataSource.Scope.fromValue(element.getAsString()));
        }
        element = json.get("timeZone");
        if (element != null && !element.isJsonNull()) {
            settings.setTimeZone(element.getAsInt());
        }
        element = json.get("copyDataAtLocal");
        if (element != null && !element.isJsonNull()) {
            settings.setCopyDataAtLocal(element.getAsBoolean());
        }
        return settings;
    }

    public String getCacheMode() {
        return cacheMode;
    }

    public void setCacheMode(String cacheMode) {
        this.cacheMode = cacheMode;
    }

    public int getDataId() {
        return dataId;
    }

    public void setDataId(int dataId) {
        this.dataId = dataId;
    }

    public DataSource.Scope getScope() {
        return scope;
    }

    public void setScope(DataSource.Scope scope) {
        this.scope = scope;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    public boolean isCopyDataAtLocal() {
        return copyDataAtLocal;
    }

    public void setCopyDataAtLocal(boolean copyDataAtLocal) {
        this.copyDataAtLocal = copyDataAtLocal;
    }
}
