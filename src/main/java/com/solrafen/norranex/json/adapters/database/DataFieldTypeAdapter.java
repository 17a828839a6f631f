/*
 * Gson adapter that writes a data field's description as one JSON object with its id, name and
 * type, plus flags for category, primary key, searchable, sortable and hidden.
 */
package com.solrafen.norranex.json.adapters.database;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.database.DataField;

import java.io.IOException;

class DataFieldTypeAdapter extends TypeAdapter<DataField> {
    @Override
    public void write(JsonWriter out, DataField value) throws IOException {
        out.beginObject();
        // JSON keys are case-sensitive, and most keys here start with a capital while the hidden
        // flag is written as "isHidden", so each must be kept exactly as spelled.
        out.name("CategoryField").value(value.isCategoryField());
        out.name("FieldType").value(value.getFieldType());
        out.name("Id").value(value.getId());
        out.name("Name").value(value.getName());
        out.name("PrimaryKey").value(value.isPrimaryKey());
        out.name("Searchable").value(value.isSearchable());
        out.name("Sortable").value(value.isSortable());
        out.name("isHidden").value(value.isHidden());
        out.endObject();
    }

    @Override
    public DataField read(JsonReader in) throws IOException {
        return null;
    }
}
