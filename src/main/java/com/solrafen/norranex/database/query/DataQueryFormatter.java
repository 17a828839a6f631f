/*
 * Static helpers that turn parts of a query into the JSON the server expects. The private
 * constructor keeps the class from being instantiated.
 */
package com.solrafen.norranex.database.query;

import android.util.Log;

import com.solrafen.norranex.database.SortOption;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Formats query parts for the server.
 */
public final class DataQueryFormatter {

    private static final String TAG = DataQueryFormatter.class.getSimpleName();

    private DataQueryFormatter() {
    }

    /**
     * @return the checked sort options of the query in their order: [{"name": fieldId, "sortType": "ASC"|"DESC"}]
     */
    public static JSONArray formatSortClause(SelectDataQuery query) {
        // A null sort list gives an empty array. Unchecked options are skipped and the rest keep
        // their list order; for example, a ASC checked, b DESC unchecked and c DESC checked give
        // [{"name":"a","sortType":"ASC"},{"name":"c","sortType":"DESC"}].
        JSONArray result = new JSONArray();
        List<SortOption> sortOptions = query.getSortOptions();
        if (sortOptions != null) {
            for (SortOption sortOption : sortOptions) {
                if (sortOption.isChecked()) {
                    try {
                        JSONObject sortItem = new JSONObject();
                        sortItem.put("name", sortOption.getFieldId());
                        sortItem.put("sortType", sortOption.getSortType());
                        result.put(sortItem);
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }
        return result;
    }
}
