/*
 * Describes an update request: inherited where items pick the rows, and newValues maps keys to new
 * string values. create builds the single-row case by matching the data source's primary key
 * against a uid. toJson writes operation "update" and stores the map as a JSON string under
 * "setClause". The map is transient and written by hand, so Java serialization always stores it as
 * a HashMap.
 */
package com.solrafen.norranex.database.query;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.database.DataSource;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDataQuery extends DataQueryWithWhere implements Serializable {

    private static final long serialVersionUID = 2L;

    private transient Map<String, String> newValues;

    /**
     * Writes the default fields first, then a HashMap copy of the map. newValues must be non-null
     * here, because putAll with null throws NullPointerException.
     */
    private void writeObject(ObjectOutputStream oos)
            throws IOException {
        oos.defaultWriteObject();
        HashMap<String, String> src = new HashMap<String, String>();
        src.putAll(newValues);
        oos.writeObject(src);
    }

    /**
     * Reads in the same order writeObject wrote. The map comes back as a HashMap, whatever map
     * type was set before.
     */
    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        HashMap<String, String> src = (HashMap<String, String>) ois.readObject();
        newValues = new HashMap<String, String>();
        newValues.putAll(src);
    }

    /**
     * Looks up the data source in the application config to find its primary key field, then
     * matches that field EQUALS uid. The resulting where list is an immutable singleton.
     */
    public static UpdateDataQuery create(int dataSourceId, String uid, Map<String, String> newValues) {
        UpdateDataQuery query = new UpdateDataQuery();
        query.setDataSourceId(dataSourceId);

        DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(dataSourceId);
        WhereItem whereItem = new WhereItem(dataSource.getPrimaryKeyField());
        whereItem.setQueryVarValue("single", uid);
        whereItem.setCondition(AdvancedSearchCondition.EQUALS);
        query.setWhereItems(Collections.singletonList(whereItem));

        query.setNewValues(newValues);
        return query;
    }

    public Map<String, String> getNewValues() {
        return newValues;
    }

    public void setNewValues(Map<String, String> newValues) {
        this.newValues = newValues;
    }

    @Override
    protected void toJson(JSONObject result) throws JSONException {
        super.toJson(result);

        result.put("operation", "update");
        // setClause is a string: for example, a map with name=A becomes the text {"name":"A"}.
        result.put("setClause", new JSONObject(getNewValues()).toString());
    }
}
