/*
 * Writes a table input value as an array with one object per table row, each holding a "row"
 * array. Every non-empty cell value is serialized by the shared Gson using its runtime class, so
 * each cell goes through the adapter registered for its concrete type.
 */
package com.solrafen.norranex.json.adapters.values;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.values.STableInputValue;
import com.solrafen.norranex.values.SValue;

import java.io.IOException;

/**
 * Writes list of table input values.
 * <p/>
 * <pre>
 * json:
 * [
 *	{
 *		"row" : [
 *			{ "controlId" : "inpt1", "value" : "some text" },
 *			{ "controlId" : "inpt2", "value" : false },
 *			{ "controlId" : "inpt3", "value" : "12.05.1985" }
 *		]
 *	}
 *]
 *	</pre>
 */

public class STableInputValueSerializer extends STableValueBaseSerializer<STableInputValue> {

    public STableInputValueSerializer(Config config, Gson gson) {
        super(config, gson);
    }

    @Override
    protected void writeValue(JsonWriter out, STableInputValue value) throws IOException {
        // Always emits the outer array, so a table with no rows is written as [].
        out.beginArray();
        for (STableInputValue.TableRow row : value.getTableRow()) {
            out.beginObject().name("row");
            out.beginArray();
            for (SValue rowValue : row.getRow().getValues()) {
                // Empty cells are left out, so a row may list fewer entries than the table has
                // columns, or none at all.
                if (!rowValue.isEmpty()) {
                    gson.toJson(rowValue, rowValue.getClass(), out);
                }
            }
            out.endArray().endObject();
        }
        out.endArray();
    }
}
