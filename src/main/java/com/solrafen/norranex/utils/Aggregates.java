/*
 * Holds a query's aggregate functions keyed by result alias, built from a Gson JSON array of call
 * strings and written back as an org.json object under the "functions" key. parseAggregates runs
 * each string through AggregateFunction.fromString and keys it by getFieldName.
 * toJsonAggregateFunctions walks the map and writes each function's toString. The map stays null
 * until parseAggregates receives an array or setAggregateFunctions is called.
 */
package com.solrafen.norranex.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Aggregates implements Serializable {

    private static final String FUNCTIONS_KEY = "functions";

    private static final long serialVersionUID = 2L;

    /**
     * Keys are aliases such as "sum_price"; the setter stores the given map reference without
     * copying it.
     */
    private Map<String, AggregateFunction> aggregateFunctions;

    public static Aggregates parseAggregates(JsonElement aggregates) {
        Aggregates resultAggregates = new Aggregates();

        // Null or non-array input returns an instance whose map is null, not empty.
        if (aggregates != null && aggregates.isJsonArray()) {
            JsonArray aggregateFunctionsArray = aggregates.getAsJsonArray();
            Map<String, AggregateFunction> functions = new HashMap<>();

            for (int i = 0; i < aggregateFunctionsArray.size(); i++) {
                // Each array element is read as a string and parsed on its own.
                AggregateFunction function = AggregateFunction.fromString(aggregateFunctionsArray.get(i).getAsString());
                // Entries with the same alias replace earlier ones: "sum(x)" and "SUM(x)" both key
                // to "sum_x", and only the second is kept.
                functions.put(function.getFieldName(), function);
            }

            resultAggregates.setAggregateFunctions(functions);
        }

        return resultAggregates;
    }

    public JSONObject toJsonAggregateFunctions() throws JSONException {
        JSONObject groupByClauseJson = new JSONObject();
        // A null or empty map yields an empty JSON object with no "functions" key.
        if (getAggregateFunctions() != null && !getAggregateFunctions().isEmpty()) {
            JSONArray groupByArray = new JSONArray();
            // Follows HashMap iteration order, so the output array may differ in order from the
            // parsed input.
            for (Map.Entry<String, AggregateFunction> entry : getAggregateFunctions().entrySet()) {
                // Function names come out normalized: "AVG(p)" is written as "avg(p)".
                groupByArray.put(entry.getValue().toString());
            }
            groupByClauseJson.put(FUNCTIONS_KEY, groupByArray);
        }

        return groupByClauseJson;
    }


    public Map<String, AggregateFunction> getAggregateFunctions() {
        return aggregateFunctions;
    }

    public void setAggregateFunctions(Map<String, AggregateFunction> aggregateFunctions) {
        this.aggregateFunctions = aggregateFunctions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Aggregates)) return false;

        Aggregates that = (Aggregates) o;

        // Map equality relies on AggregateFunction.equals, which ignores the raw text.
        return !(aggregateFunctions != null ? !aggregateFunctions.equals(that.aggregateFunctions) : that.aggregateFunctions != null);
    }

    @Override
    public int hashCode() {
        return 31 + (getAggregateFunctions() != null ? getAggregateFunctions().hashCode() : 0);
    }
}
