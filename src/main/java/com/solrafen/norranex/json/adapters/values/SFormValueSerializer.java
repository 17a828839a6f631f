package com.solrafen.norranex.json.adapters.values;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.FormInput;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.io.IOException;

/**
 * Writes SFormValue object to json string. See example below.
 *
 * <p>
 * example: { "data" : [ { "controlId" : "id1", "value" : "value of first value from section" },
 * { "controlId" : "id2", "value" : "value of second value from section" } ] }
 * </p>
 */
public class SFormValueSerializer extends TypeAdapter<SFormValue> {

    private final Gson gson;
    private final Config config;

    public SFormValueSerializer(Config config, Gson gson) {
        this.config = config;
        this.gson = gson;
    }

    @Override
    public void write(JsonWriter out, SFormValue form) throws IOException {
        out.beginObject().name("data");
        out.beginArray();
        for (SValue value : form.getValues()) {
            String controlId = value.getControlId();
            Control control = config.getControlById(controlId);
            if (shouldSubmitValue(value, control)) {
                if (control instanceof FormInput) {
                    gson.toJson(value, value.getClass(), out);
                }
            }
        }
        out.endArray();
        out.endObject();
    }

    @Override
    public SFormValue read(JsonReader in) throws IOException {
        return null;
    }

    private boolean shouldSubmitValue(SValue value, Control control) {
        boolean result = true;
        if (value.isEmpty()) {
            result = false;
        }
        if (!result && (control instanceof TableSelectionControl)) {
            // exception for invisible table selection controls -
            // send them even if the value is empty
            TableSelectionControl tableSelectionControl = (TableSelectionControl) control;
            if (tableSelectionControl.getControlType() == ControlType.INVISIBLE) {
                result = true;
            }
        }
        return result;
    }
}
