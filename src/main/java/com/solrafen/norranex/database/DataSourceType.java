package com.solrafen.norranex.database;

/**
 * Where the records of an operation are taken from.
 */
public enum DataSourceType {
    // datasource kept on the device only
    LOCAL,
    // remote datasource on the server
    GLOBAL,
    // device copy of a remote datasource, used offline
    SHADOW,
    // geotracking table in DynamoDB
    DYNAMO_DB
}
