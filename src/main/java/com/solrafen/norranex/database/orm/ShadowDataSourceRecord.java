/*
 * Maps one row of the ShadowData table: a data source id and string key that must be unique
 * together, the user id and time of the last write, and the field map stored as JSON text. The row
 * id is not assigned by the database. It is derived from a hash of the id-key pair each time
 * either part is set.
 */
package com.solrafen.norranex.database.orm;

import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solrafen.norranex.database.DataSourceUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

@DatabaseTable(tableName = "ShadowData")
public class ShadowDataSourceRecord implements DataSourceRecord {
  public static final String TAG = ShadowDataSourceRecord.class.getSimpleName();

  /**
   * Primary key filled in by recalculateId, not generated by the database.
   */
  @DatabaseField(id = true)
  private Long id;

  @DatabaseField(columnName = "norranexPrimaryKey", uniqueCombo = true)
  private String norranexPrimaryKey;

  @DatabaseField(columnName = "dataSourceId", uniqueCombo = true)
  private Integer dataSourceId;

  @DatabaseField(columnName = "norranexUserId")
  private Integer norranexUserId;

  @DatabaseField(columnName = "fields")
  private String fields;

  @DatabaseField(columnName = "norranexLastUpdate")
  private Date norranexLastUpdate;

  @Override
  public String getNorranexPrimaryKey() {
    return norranexPrimaryKey;
  }

  public void setNorranexPrimaryKey(String norranexPrimaryKey) {
    this.norranexPrimaryKey = norranexPrimaryKey;
    recalculateId();
  }

  @Override
  public Integer getDataSourceId() {
    return dataSourceId;
  }

  public void setDataSourceId(Integer dataSourceId) {
    this.dataSourceId = dataSourceId;
    recalculateId();
  }

  @Override
  public Integer getNorranexUserId() {
    return norranexUserId;
  }

  public void setNorranexUserId(Integer norranexUserId) {
    this.norranexUserId = norranexUserId;
  }

  @Override
  public Date getNorranexLastUpdate() {
    return norranexLastUpdate;
  }

  public void setNorranexLastUpdate(Date norranexLastUpdate) {
    this.norranexLastUpdate = norranexLastUpdate;
  }

  @Override
  public void setDataMap(Map<String, String> dataMap) {
    // Stores the map as one JSON object string in the fields column.
    JSONObject jsonObject = new JSONObject(dataMap);
    fields = jsonObject.toString();
  }

  @Override
  public Map<String, String> getDataMap() {
    Map<String, String> map = new HashMap<String, String>();
    try {
      // If fields is null or not valid JSON, the error is logged and an empty or partly filled map
      // is returned.
      JSONObject jsonObject = new JSONObject(fields);
      for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
        String key = iterator.next();
        String value = jsonObject.getString(key);
        map.put(key, value);
      }
    } catch (Exception e) {
      Log.e(TAG, e.getMessage(), e);
    }
    return map;
  }

  public void recalculateId() {
    // For data source 7 and key "-100" the hashed text is "7:-100". Until both setters have run,
    // the missing part appears as "null", so the id is final only once both are set.
    String key = dataSourceId + ":" + norranexPrimaryKey;
    this.id = (long) DataSourceUtils.hashForStringKey(key);
  }
}
