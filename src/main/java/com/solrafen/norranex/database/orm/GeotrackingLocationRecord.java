/*
 * Holds one location from a geotracking session as a row of the GeotrackingLocations table, mapped
 * by ORMLite. A record is built with the no-argument constructor and then filled through its
 * setters. It also carries the session id, the target DynamoDB table name, the user and datasource
 * ids and the session's mapped field values, so each row can be written to DynamoDB without
 * looking anything else up.
 */
package com.solrafen.norranex.database.orm;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;
import java.util.Map;

/**
 * A location collected by a geotracking session, kept until it is written to its DynamoDB table.
 */
@DatabaseTable(tableName = "GeotrackingLocations")
public class GeotrackingLocationRecord {

    /**
     * The database assigns this id when the row is inserted, so it stays null on a record that has
     * not been created yet.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "sessionId")
    private String sessionId;

    @DatabaseField(columnName = "dynamoTableName")
    private String dynamoTableName;

    @DatabaseField(columnName = "userId")
    private String userId;

    @DatabaseField(columnName = "dataSourceId")
    private String dataSourceId;

    // values of the session's mapped fields, written with every location
    @DatabaseField(columnName = "dataMapping", dataType = DataType.SERIALIZABLE)
    private HashMap<String, String> dataMapping;

    @DatabaseField(columnName = "latitude")
    private double latitude;

    @DatabaseField(columnName = "longitude")
    private double longitude;

    @DatabaseField(columnName = "accuracy")
    private float accuracy;

    @DatabaseField(columnName = "speed")
    private float speed;

    // UTC time of the location, in milliseconds since January 1, 1970
    @DatabaseField(columnName = "utcTime")
    private long utcTime;

    /**
     * ORMLite needs this constructor to build records read from the table; it then sets the fields
     * directly by reflection.
     */
    public GeotrackingLocationRecord() {
        // for orm
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getDynamoTableName() {
        return dynamoTableName;
    }

    public void setDynamoTableName(String dynamoTableName) {
        this.dynamoTableName = dynamoTableName;
    }

    /**
     * The user and datasource ids have no getters, but ORMLite reads the fields themselves, so
     * their values are still stored in the row.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    /**
     * Returns the record's own map, not a copy, so changes to it change this record.
     */
    public Map<String, String> getDataMapping() {
        return dataMapping;
    }

    /**
     * The parameter is a HashMap rather than a Map because DataType.SERIALIZABLE needs a field
     * type that implements Serializable, and the Map interface does not.
     */
    public void setDataMapping(HashMap<String, String> dataMapping) {
        this.dataMapping = dataMapping;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public long getUtcTime() {
        return utcTime;
    }

    public void setUtcTime(long utcTime) {
        this.utcTime = utcTime;
    }
}
