/*
 * Describes a stored data source record: its key, owning user id, data source id, last update
 * time, and a replaceable map of string data.
 */
package com.solrafen.norranex.database.orm;

import java.util.Date;
import java.util.Map;

public interface DataSourceRecord {

    public Date getNorranexLastUpdate() ;

    public String getNorranexPrimaryKey();

    public Integer getNorranexUserId();

    public Integer getDataSourceId();

    public Map<String, String> getDataMap();

    public void setDataMap(Map<String, String> dataMap);

}
