/*
 * Shared write path for value adapters: a non-null value becomes an object with "controlId"
 * followed by one key named by getValueTag, whose content the subclass writes in writeValue. A
 * null value becomes JSON null. read returns null without consuming any input.
 */
package com.solrafen.norranex.json.adapters.values;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.values.SValue;

import java.io.IOException;

public abstract class SValueSerializerBase<T extends SValue> extends TypeAdapter<T> {

    protected final Config config;

    public SValueSerializerBase(Config config) {
        this.config = config;
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.beginObject()
               .name("controlId").value(value.getControlId())
               .name(getValueTag(value));
            // writeValue must write exactly one JSON value, because the name is already emitted
            // and endObject follows.
            writeValue(out, value);
            out.endObject();
        }
    }

    protected String getValueTag(T value) {
        return "value";
    }

    @Override
    public T read(JsonReader in) throws IOException {
        return null;
    }

    protected abstract void writeValue(JsonWriter out, T value) throws IOException;
}
