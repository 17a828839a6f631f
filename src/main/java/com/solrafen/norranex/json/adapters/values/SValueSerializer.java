package com.solrafen.norranex.json.adapters.values;

import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.values.SValue;

import java.io.IOException;

/**
 * Writes the text of a value.
 * <p/>
 * <pre>
 * { "controlId" : "id", "value" : "text" }
 * </pre>
 */
public class SValueSerializer extends SValueSerializerBase<SValue> {

    public SValueSerializer(Config config) {
        super(config);
    }

    @Override
    protected void writeValue(JsonWriter out, SValue value) throws IOException {
        out.value(value.getTextValue());
    }
}
