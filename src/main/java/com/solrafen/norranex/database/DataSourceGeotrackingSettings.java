/*
 * Reads "DynamoDataSourceId", matched with exactly this capitalization, into the id of the
 * datasource the locations go to. The id stays 0 when the key is absent or JSON null, and no
 * setter can change it after parsing.
 */
package com.solrafen.norranex.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Settings of a geotracking sessions datasource: the DynamoDB datasource the locations go to.
 */
public class DataSourceGeotrackingSettings {

    private int dynamoDataSourceId;

    public static DataSourceGeotrackingSettings parseFromJson(JsonObject json) {
        DataSourceGeotrackingSettings settings = new DataSourceGeotrackingSettings();
        JsonElement element = json.get("DynamoDataSourceId");
        if (element != null && !element.isJsonNull()) {
            settings.dynamoDataSourceId = element.getAsInt();
        }
        return settings;
    }

    public int getDynamoDataSourceId() {
        return dynamoDataSourceId;
    }
}
