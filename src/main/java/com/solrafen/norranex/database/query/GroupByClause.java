/*
 * Holds the fields that records are grouped by, in the order given. parseGroupBy builds it from
 * Gson config against one datasource, and toJsonGroupBy turns it back into the field ids the
 * server gets. equals and hashCode depend only on the field list.
 */
package com.solrafen.norranex.database.query;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields records are grouped by (for aggregate functions in charts).
 */
public class GroupByClause implements Serializable {

    private static final String FIELDS_KEY = "fields";

    private static final long serialVersionUID = 1L;

    private List<DataField> fields = new ArrayList<>();

    /**
     * @param groupBy array of field ids (as "fieldId" or "&lt;fieldId&gt;")
     */
    public static GroupByClause parseGroupBy(JsonElement groupBy, DataSource dataSource) {
        // A null groupBy or datasource gives an empty clause rather than null.
        GroupByClause result = new GroupByClause();
        if (groupBy != null && dataSource != null) {
            JsonArray fieldsArray;
            if (groupBy.isJsonArray()) {
                fieldsArray = groupBy.getAsJsonArray();
            } else {
                // A single value is wrapped into a one-element array, so "name" and ["name"] parse
                // the same.
                fieldsArray = new JsonArray();
                fieldsArray.add(groupBy);
            }
            for (int i = 0; i < fieldsArray.size(); i++) {
                // Strips every angle bracket, so "<name>" becomes "name".
                String fieldId = fieldsArray.get(i).getAsString().replace("<", "").replace(">", "");
                DataField field = dataSource.getFieldById(fieldId);
                // Ids the datasource does not know are dropped without notice.
                if (field != null) {
                    result.fields.add(field);
                }
            }
        }
        return result;
    }

    public JSONObject toJsonGroupBy() throws JSONException {
        JSONObject groupByClauseJson = new JSONObject();
        // With no fields the result is {}, without a "fields" key; with two it is {"fields": ["a",
        // "b"]}.
        if (!fields.isEmpty()) {
            JSONArray groupByArray = new JSONArray();
            for (DataField field : fields) {
                groupByArray.put(field.getId());
            }
            groupByClauseJson.put(FIELDS_KEY, groupByArray);
        }
        return groupByClauseJson;
    }

    public List<DataField> getFields() {
        return fields;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GroupByClause)) return false;

        GroupByClause that = (GroupByClause) o;

        // Order matters: the same fields in another order are not equal.
        return fields.equals(that.fields);
    }

    @Override
    public int hashCode() {
        // Derived only from the field list, so it stays consistent with equals.
        return 31 + fields.hashCode();
    }
}
