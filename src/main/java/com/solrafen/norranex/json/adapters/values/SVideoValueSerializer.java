package com.solrafen.norranex.json.adapters.values;

import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.values.SVideoValue;

import java.io.IOException;

/**
 * Writes video url value and thumbnail url if any.
 * <p/>
 * <pre>
 * {
 *     "mediaUrl":"url to video",
 *     "thumbnailUrl":"url to thumbnail image"
 * }
 * </pre>
 */
public class SVideoValueSerializer extends SValueSerializerBase<SVideoValue> {

    public SVideoValueSerializer(Config config) {
        super(config);
    }

    @Override
    protected void writeValue(JsonWriter out, SVideoValue value) throws IOException {
        out.beginObject()
                .name("mediaUrl")
                .value(value.getPath() != null ? value.getPath() : "")
                .name("thumbnailUrl")
                .value(value.getThumbnail() != null ? value.getThumbnail() : "")
                .endObject();
    }
}
