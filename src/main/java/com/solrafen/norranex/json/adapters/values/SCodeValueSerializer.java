package com.solrafen.norranex.json.adapters.values;

import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.values.SCodeValue;

import java.io.IOException;

/**
 * Writes code image and text if any was scanned.
 * <p/>
 * <pre>
 *{
 * "codeData" : "data",
 * "codeImage" : "url to image"
 *}*
 * </pre>
 * <p/>
 */
public class SCodeValueSerializer extends SValueSerializerBase<SCodeValue> {

    public SCodeValueSerializer(Config config) {
        super(config);
    }

    @Override
    protected void writeValue(JsonWriter out, SCodeValue value) throws IOException {
        out.beginObject()
                .name("codeImage")
                .value(value.getPath() != null ? value.getPath() : "")
                .name("codeData")
                .value(value.getTextValue())
                .endObject();
    }
}
