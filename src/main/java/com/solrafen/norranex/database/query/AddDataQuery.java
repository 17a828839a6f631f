/*
 * Describes adding one record: the datasource id from DataQueryBase plus a map of field values,
 * sent with the operation "add". The map is transient and written by custom serialization, so the
 * values survive whatever Map type was passed in.
 */
package com.solrafen.norranex.database.query;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDataQuery extends DataQueryBase implements Serializable {

    private static final long serialVersionUID = 2L;

    private transient Map<String, String> values;

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        // The map is copied into a HashMap before writing, so the values can be stored even if the
        // given map is not serializable; a null map is written as null.
        HashMap<String, String> src = null;
        if (values != null) {
            src = new HashMap<String, String>();
            src.putAll(values);
        }
        oos.writeObject(src);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        // Reads in the same order as writeObject: the default fields first, then the map.
        HashMap<String, String> src = (HashMap<String, String>) ois.readObject();
        if (src != null) {
            values = new HashMap<String, String>();
            values.putAll(src);
        }
    }

    public static AddDataQuery create(int dataSourceId, Map<String, String> values) {
        AddDataQuery query = new AddDataQuery();
        query.setDataSourceId(dataSourceId);
        query.setValues(values);
        return query;
    }

    public Map<String, String> getValues() {
        return values;
    }

    public void setValues(Map<String, String> values) {
        this.values = values;
    }

    @Override
    protected void toJson(JSONObject result) throws JSONException {
        super.toJson(result);

        result.put("operation", "add");
        // setClause carries the values as JSON text inside a string, not as a nested object:
        // {qty=5} becomes "{\"qty\":\"5\"}".
        result.put("setClause", new JSONObject(getValues()).toString());
    }
}
