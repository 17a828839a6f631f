// Stand-in for the app's backend (the "processor"): not part of the app; only for local runs and tests.
package com.solrafen.norranex.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * JSON helpers of the stand-in.
 */
final class Json {

    private Json() {
    }

    /** @return the member as text (objects and arrays as their JSON), or the default when it is absent */
    static String string(JsonObject object, String name, String defaultValue) {
        JsonElement value = object.get(name);
        if (value == null || value.isJsonNull()) {
            return defaultValue;
        }
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /** @return the member as JSON; a text member is parsed, since the app sends JSON as text parameters */
    static JsonElement parse(JsonObject object, String name) {
        JsonElement value = object.get(name);
        if (value != null && value.isJsonPrimitive()) {
            String text = value.getAsString();
            value = text.isEmpty() ? null : new JsonParser().parse(text);
        }
        return value == null || value.isJsonNull() ? null : value;
    }

    /** @return {"result":{name: value}} */
    static JsonObject result(String name, String value) {
        JsonObject inner = new JsonObject();
        inner.addProperty(name, value);
        JsonObject result = new JsonObject();
        result.add("result", inner);
        return result;
    }

    /** The parameters of one command. */
    static class Params {
        final JsonObject values;

        Params(JsonObject values) {
            this.values = values;
        }

        String string(String name) {
            return Json.string(values, name, null);
        }

        String required(String name) {
            String value = string(name);
            if (value == null || value.isEmpty()) {
                throw new BackendServer.ApiError(400, 0, "Parameter " + name + " is missing");
            }
            return value;
        }

        int integer(String name, int defaultValue) {
            String value = string(name);
            return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
        }

        JsonElement json(String name) {
            return parse(values, name);
        }
    }
}
