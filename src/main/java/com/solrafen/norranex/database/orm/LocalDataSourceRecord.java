/*
 * An ORMLite row of the "data" table that stores one record's values as a single JSON text column,
 * next to its data source id, user id, integer key and last update time. setDataMap turns the map
 * into JSON text, and getDataMap parses that text into a new HashMap on each call. Changes made to
 * a returned map are stored only if the map is passed back to setDataMap. The integer key is
 * exposed to callers as a String.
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

@DatabaseTable(tableName = "data")
public class LocalDataSourceRecord implements DataSourceRecord{

    public final static String TAG = LocalDataSourceRecord.class.getSimpleName();

    @DatabaseField(columnName = "dataSourceId")
    private Integer dataSourceId;

    @DatabaseField(columnName = "norranexUserId")
    private Integer norranexUserId;

    @DatabaseField(generatedId = true, columnName = "norranexPrimaryKey")
    private Integer norranexPrimaryKey;

    @DatabaseField(columnName = "norranexLastUpdate")
    private Date norranexLastUpdate;

    /**
     * JSON object text whose keys and values are strings, written only by setDataMap.
     */
    @DatabaseField(columnName = "fields")
    private String fields;

    @Override
    public Integer getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(Integer dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    @Override
    public Integer getNorranexUserId() {
        return norranexUserId;
    }

    public void setNorranexUserId(Integer norranexUserId) {
        this.norranexUserId = norranexUserId;
    }

    @Override
    public String getNorranexPrimaryKey() {
        // The integer key is returned as its decimal text, e.g. 42 becomes "42", and null stays
        // null.
        return norranexPrimaryKey == null ? null : norranexPrimaryKey.toString();
    }

    public void setNorranexPrimaryKey(String norranexPrimaryKey) {
        // the string key is stored as its integer hash
        this.norranexPrimaryKey = DataSourceUtils.hashForStringKey(norranexPrimaryKey);
    }

    @Override
    public Date getNorranexLastUpdate() {
        return norranexLastUpdate;
    }

    public void setNorranexLastUpdate(Date norranexLastUpdate) {
        this.norranexLastUpdate = norranexLastUpdate;
    }

    @Override
    public void setDataMap(Map<String,String> dataMap){
        // Each map entry becomes one JSON member, e.g. {a=1} is stored as {"a":"1"}.
        JSONObject jsonObject = new JSONObject(dataMap);
        fields = jsonObject.toString();
    }

    @Override
    public Map<String,String> getDataMap(){
       Map<String,String> map = new HashMap<String,String>();
        try {
            // If fields is unset or not valid JSON, this throws and the catch below returns the
            // map still empty.
            JSONObject jsonObject = new JSONObject(fields);
            Iterator<String> keys = jsonObject.keys();
            while(keys.hasNext() ){
                String key = keys.next();
                // getString returns the member's text form, so a value that is not a JSON string
                // still comes back as text.
                String  value = jsonObject.getString(key);
                map.put(key, value);
            }

        } catch (Exception e) {
            // Failures are logged and not rethrown, so callers get an empty map or only the
            // entries copied before the error.
            Log.e(TAG, e.getMessage(), e);
        }

        return map;
    }
}
