package com.solrafen.norranex.json.adapters.values;

import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.values.SFileValue;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes file url if any file was selected.
 * <p/>
 * <pre>
 * "url to file"
 * </pre>
 * <p/>
 * Otherwise writes the file name.
 */
public class SFileValueSerializer extends SValueSerializerBase<SFileValue> {

    public SFileValueSerializer(Config config) {
        super(config);
    }

    @Override
    protected void writeValue(JsonWriter out, SFileValue value) throws IOException {
        String fileUrl = value.getPath();
        String fileName = value.getTextValue();
        out.value(!StringUtils.isBlank(fileUrl) ? fileUrl : fileName);
    }
}
