/*
 * Writes a checkbox value as the text configured on its BooleanInput control: the yes value when
 * checked, otherwise the no value. The control is looked up by the value's control id in the
 * Config held by the base class.
 */
package com.solrafen.norranex.json.adapters.values;

import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.BooleanInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.values.SBooleanValue;

import java.io.IOException;

/**
 * Writes only value of checkbox: the configured yes or no value.
 * <p/>
 * { "value": [yesValue or noValue] }
 */
public class SBooleanValueSerializer extends SValueSerializerBase<SBooleanValue> {

    public SBooleanValueSerializer(Config config) {
        super(config);
    }

    @Override
    protected void writeValue(JsonWriter out, SBooleanValue value) throws IOException {
        // Stays empty when there is no config, the id matches no control, or the control isn't a
        // BooleanInput, so an empty string is written rather than omitting the field.
        String valueName = "";
        if (config != null) {
            Control control = config.getControlById(value.getControlId());
            if (control != null && control instanceof BooleanInput) {
                if (value.isChecked()) {
                    valueName = ((BooleanInput) control).getYesValue();
                } else {
                    valueName = ((BooleanInput) control).getNoValue();
                }
            }
        }
        out.value(valueName);
    }
}
