/*
 * Converts Booleans for Gson. read looks at the next token type and consumes exactly one value. It
 * returns null for JSON null and for any unsupported token, such as an object or an array.
 */
package com.solrafen.norranex.json.adapters.primitives;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Booleans as the server and the config give them: true/false, 1/0 or "1"/"0" ("true"/"false").
 * Written as 1 or 0.
 */
public class BooleanAdapter extends TypeAdapter<Boolean> {

    @Override
    public void write(JsonWriter out, Boolean value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value ? 1 : 0);
        }
    }

    @Override
    public Boolean read(JsonReader in) throws IOException {
        Boolean result;
        JsonToken token = in.peek();
        switch (token) {
            case BOOLEAN:
                result = in.nextBoolean();
                break;
            case NUMBER:
                // Any nonzero number is true: 2 and 0.5 give true, while 0 and 0.0 give false.
                result = in.nextDouble() != 0;
                break;
            case STRING:
                String stringValue = in.nextString().trim();
                // After trimming, only "1" or "true" in any case are true; "yes", "2" and "" give
                // false.
                result = "1".equals(stringValue) || "true".equalsIgnoreCase(stringValue);
                break;
            case NULL:
                in.nextNull();
                result = null;
                break;
            default:
                // skipValue consumes the whole object or array, so the reader stays positioned for
                // the next value.
                in.skipValue();
                result = null;
                break;
        }
        return result;
    }
}
