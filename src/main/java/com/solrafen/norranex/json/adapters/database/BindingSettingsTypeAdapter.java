/*
 * Gson adapter that writes binding settings as one flat JSON object of four properties: the child
 * data source id, the child id field, the id field and the label field.
 */
package com.solrafen.norranex.json.adapters.database;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.database.DataSourceBindingSettings;

import java.io.IOException;

class BindingSettingsTypeAdapter extends TypeAdapter<DataSourceBindingSettings> {

    @Override
    public void write(JsonWriter out, DataSourceBindingSettings value) throws IOException {
        out.beginObject();
        // Keys are written in this fixed order, and each value goes straight from its getter to
        // the writer with no conversion.
        out.name("childDsId").value(value.getChildDsId());
        out.name("childIdField").value(value.getChildIdField());
        out.name("idField").value(value.getIdField());
        out.name("labelField").value(value.getLabelField());
        out.endObject();
    }

    @Override
    public DataSourceBindingSettings read(JsonReader in) throws IOException {
        return null;
    }
}
