/*
 * Gson adapter that turns an external database source's command flags into JSON: an object whose
 * single property, "query", is an array with one small object per enabled command.
 */
package com.solrafen.norranex.json.adapters.database;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.database.DataSourceExternalDbSettings;

import java.io.IOException;

class ExternalDbSettingsTypeAdapter extends TypeAdapter<DataSourceExternalDbSettings> {

    @Override
    public void write(JsonWriter out, DataSourceExternalDbSettings value) throws IOException {
        out.beginObject();
        // The array is always opened and closed, so with no command enabled the output is
        // {"query":[]}; the checks run in the fixed order select, add, update, delete, so select
        // plus delete gives [{"@command":"select"},{"@command":"delete"}].
        out.name("query").beginArray();
        if (value.isHasSelectCommand()) {
            out.beginObject();
            out.name("@command").value("select");
            out.endObject();
        }
        if (value.isHasAddCommand()) {
            out.beginObject();
            out.name("@command").value("add");
            out.endObject();
        }
        if (value.isHasUpdateCommand()) {
            out.beginObject();
            out.name("@command").value("update");
            out.endObject();
        }
        if (value.isHasDeleteCommand()) {
            out.beginObject();
            out.name("@command").value("delete");
            out.endObject();
        }
        out.endArray();
        out.endObject();
    }

    @Override
    public DataSourceExternalDbSettings read(JsonReader in) throws IOException {
        return null;
    }
}
