/*
 * Gson adapter that writes common data source settings as one flat JSON object holding cache mode,
 * data id, scope, time zone and whether data is copied locally.
 */
package com.solrafen.norranex.json.adapters.database;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.database.DataSourceCommonSettings;

import java.io.IOException;

class CommonSettingsTypeAdapter extends TypeAdapter<DataSourceCommonSettings> {
    @Override
    public void write(JsonWriter out, DataSourceCommonSettings value) throws IOException {
        out.beginObject();
        out.name("cacheMode").value(value.getCacheMode());
        out.name("dataId").value(value.getDataId());
        // The scope enum is written by its constant name, so a null scope throws here and renaming
        // a constant changes the output.
        out.name("scope").value(value.getScope().name());
        out.name("timeZone").value(value.getTimeZone());
        out.name("copyDataAtLocal").value(value.isCopyDataAtLocal());
        out.endObject();
    }

    @Override
    public DataSourceCommonSettings read(JsonReader in) throws IOException {
        return null;
    }

}
