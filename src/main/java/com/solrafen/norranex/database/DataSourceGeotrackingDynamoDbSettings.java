/*
 * Reads the "DynamoTableName" key, matched with exactly this capitalization, from the settings
 * JSON. tableName stays null when the key is absent or JSON null, and no setter can change it
 * after parsing.
 */
package com.solrafen.norranex.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Settings of a geotracking DynamoDB datasource: the table the locations are written to.
 */
public class DataSourceGeotrackingDynamoDbSettings {

    private String tableName;

    public static DataSourceGeotrackingDynamoDbSettings parseFromJson(JsonObject json) {
        DataSourceGeotrackingDynamoDbSettings settings = new DataSourceGeotrackingDynamoDbSettings();
        JsonElement element = json.get("DynamoTableName");
        if (element != null && !element.isJsonNull()) {
            settings.tableName = element.getAsString();
        }
        return settings;
    }

    public String getTableName() {
        return tableName;
    }
}
