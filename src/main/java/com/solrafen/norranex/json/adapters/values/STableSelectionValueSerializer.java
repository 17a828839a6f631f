/*
 * Writes a table selection value in one of two shapes, chosen by whether the Config's
 * TableSelectionControl for this value is INVISIBLE. Invisible tables are written only when their
 * where clause is not blank, under the key "whereClause", as an object {"where": [...]} built from
 * that clause. Visible tables go under "values" as an array of row objects, where each row lists
 * cell values remapped through the control's submitted field mappings. A per-row set of control
 * ids makes sure no id is written twice within one row.
 */
package com.solrafen.norranex.json.adapters.values;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.config.controls.TableSelectionDataMapping;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.STableSelectionValue;
import com.solrafen.norranex.values.SValue;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STableSelectionValueSerializer extends STableValueBaseSerializer<STableSelectionValue> {

    public STableSelectionValueSerializer(Config config, Gson gson) {
        super(config, gson);
    }

    /**
     * The key switches to "whereClause" only for invisible tables; visible ones keep the "values"
     * key from the table base class.
     */
    @Override
    protected String getValueTag(STableSelectionValue value) {
        TableSelectionControl tableSelectionControl = (TableSelectionControl) config.getControlById(value.getControlId());
        return tableSelectionControl.getControlType() == ControlType.INVISIBLE ? "whereClause" : super.getValueTag(value);
    }

    /**
     * Overrides the base write so an invisible table with a blank where clause produces no output
     * at all, not even its controlId.
     */
    @Override
    public void write(JsonWriter out, STableSelectionValue value) throws IOException {
        TableSelectionControl tableSelectionControl = (TableSelectionControl) config.getControlById(value.getControlId());
        if ((tableSelectionControl.getControlType() != ControlType.INVISIBLE) || StringUtils.isNotBlank(value.getWhereClouse())) {
            // for invisible tables output the value only if where clause is not empty there
            super.write(out, value);
        }
    }

    @Override
    protected void writeValue(JsonWriter out, STableSelectionValue value) throws IOException {
        TableSelectionControl control = (TableSelectionControl) config.getControlById(value.getControlId());
        if (control.getControlType() == ControlType.INVISIBLE) {
            // output where clause only in case of invisible table selection
            String whereClouse = value.getWhereClouse();
            try {
                JSONObject jsonObject = new JSONObject();
                // The where clause must be JSON array text; a parse failure is rethrown as
                // IOException. jsonValue inserts the built object text verbatim.
                jsonObject.put("where", new JSONArray(whereClouse));
                out.jsonValue(jsonObject.toString());
            } catch (JSONException e) {
                throw new IOException(e);
            }
        } else {
            // in case of a visible table selection output data based on mapping
            out.beginArray();
            // Tracks control ids already written in the current row.
            Set<String> processedIds = new HashSet<>();
            for (SFormValue rowValue : value.getRows()) {
                out.beginObject().name("row");
                out.beginArray();
                for (SValue sValue : rowValue.getValues()) {
                    // Only mappings marked for submission take part.
                    for (TableSelectionDataMapping dataMapping : control.getFields()) {
                        if (dataMapping.isSubmit()) {
                            if (dataMapping.getFieldId().equals(sValue.getControlId())) {
                                // The cell is copied under the mapping's input field id, so a cell
                                // with field id "f1" mapped to input "in1" is written as "in1".
                                SValue clone = sValue.clone(dataMapping.getInputFieldId());
                                if (check(processedIds, clone)) {
                                    gson.toJson(clone, clone.getClass(), out);
                                }
                                // Skips the input-field check for this mapping, since the cell's
                                // id was already matched against the field id.
                                continue;
                            }
                            // value from input fields with displayed value
                            if (dataMapping.getInputFieldId().equals(sValue.getControlId()) && check(processedIds, sValue)) {
                                gson.toJson(sValue, sValue.getClass(), out);
                            }
                        }
                    }
                    // Every not-yet-written non-empty cell is then written under its own id, so
                    // the "f1" cell above appears both as "in1" and as "f1".
                    if (!sValue.isEmpty() && check(processedIds, sValue)) {
                        // in all other cases just write the value
                        gson.toJson(sValue, sValue.getClass(), out);
                    }
                }
                out.endArray().endObject();
                // Cleared after each row, so the duplicate rule applies within a row, not across
                // rows.
                processedIds.clear();
            }
            out.endArray();
        }
    }

    /**
     * Records the value's control id and returns true only the first time that id is seen.
     */
    private boolean check(Set<String> processedIds, SValue sValue) {
        String controlId = sValue.getControlId();
        boolean add = !processedIds.contains(controlId);
        if (add) {
            processedIds.add(controlId);
        }
        return add;
    }
}
