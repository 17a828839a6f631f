/*
 * Gson adapter that writes a relationship between two data sources as one flat JSON object: its
 * id, type and name, the id and label fields on each side, and a junction table id.
 */
package com.solrafen.norranex.json.adapters.database;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.database.relationship.Relationship;

import java.io.IOException;

class RelationshipTypeAdapter extends TypeAdapter<Relationship> {
    @Override
    public void write(JsonWriter out, Relationship value) throws IOException {
        out.beginObject();
        out.name("id").value(value.getId());
        // The type enum is written by its constant name, so a null type throws here.
        out.name("type").value(value.getType().name());
        out.name("name").value(value.getName());
        // Parent-side getters go to "current" keys and child-side getters to "related" keys, so
        // swapping these lines would reverse the relationship's direction in the output.
        out.name("currentDsId").value(value.getParentDataSourceId());
        out.name("currentIdField").value(value.getParentIdField());
        out.name("currentLabelField").value(value.getParentLabelField());
        out.name("relatedDsId").value(value.getChildDataSourceId());
        out.name("relatedIdField").value(value.getChildIdField());
        out.name("relatedLabelField").value(value.getChildLabelField());
        out.name("junctionTableId").value(value.getJunctionTableId());
        out.endObject();
    }

    @Override
    public Relationship read(JsonReader in) throws IOException {
        return null;
    }
}
