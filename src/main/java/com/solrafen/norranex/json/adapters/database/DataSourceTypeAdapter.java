/*
 * Writes a DataSource as JSON through Gson's streaming writer: identity fields, an optional fields
 * array, a settings object and an optional relationships array, in that order. Nested values go
 * back to the same Gson by runtime class, so whatever adapter Gson resolves for each concrete
 * class writes them.
 */
package com.solrafen.norranex.json.adapters.database;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceBindingSettings;
import com.solrafen.norranex.database.DataSourceCommonSettings;
import com.solrafen.norranex.database.DataSourceExternalDbSettings;
import com.solrafen.norranex.database.DataSourceWebServiceSettings;
import com.solrafen.norranex.database.relationship.Relationship;

import java.io.IOException;
import java.util.List;

/**
 * Keeps the Gson it was built with so nested objects use the same registered factories.
 */
class DataSourceTypeAdapter extends TypeAdapter<DataSource> {
    private final Gson gson;

    public DataSourceTypeAdapter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public void write(JsonWriter out, DataSource value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.beginObject();
            // "type" holds getValue(), while the settings key below uses the constant's name(), so
            // the two strings can differ.
            out.name("type").value(value.getType().getValue());
            out.name("guid").value(value.getGuid());
            out.name("id").value(value.getId());
            out.name("name").value(value.getName());
            out.name("status").value(value.getStatus());
            List<DataField> fields = value.getFields();
            // Null and empty lists are treated alike: the key is omitted rather than written as an
            // empty array, as for categoryBinding and relationships.
            if (fields != null && !fields.isEmpty()) {
                out.name("fields").beginArray();
                for (DataField dataField : fields) {
                    // Passing the runtime class makes Gson look up the adapter for the concrete
                    // subclass, not the declared element type.
                    gson.toJson(dataField, dataField.getClass(), out);
                }
                out.endArray();
            }
            // Unlike the lists, "settings" is always written, even when every member inside it is
            // absent.
            out.name("settings");

            out.beginObject();
            DataSourceCommonSettings dataSourceCommonSettings = value.getCommonSettings();
            if (dataSourceCommonSettings != null) {
                out.name("common");
                gson.toJson(dataSourceCommonSettings, dataSourceCommonSettings.getClass(), out);
            }
            List<DataSourceBindingSettings> bindingSettings = value.getBindingSettings();
            if (bindingSettings != null && !bindingSettings.isEmpty()) {
                out.name("categoryBinding").beginArray();
                for (DataSourceBindingSettings bindingSettting : bindingSettings) {
                    gson.toJson(bindingSettting, bindingSettting.getClass(), out);
                }
                out.endArray();
            }
            // The key names the type constant, e.g. a WEB_SERVICE source gets "WEB_SERVICE": {...}
            // or "WEB_SERVICE": null when no web settings are set.
            out.name(value.getType().name());
            // Every branch writes a value, including null in default, because JsonWriter needs a
            // value after the name above before the object can close.
            switch (value.getType()) {
                case WEB_SERVICE:
                    DataSourceWebServiceSettings webServiceSettings = value.getWebSettings();
                    if (webServiceSettings != null) {
                        gson.toJson(webServiceSettings, webServiceSettings.getClass(), out);
                    } else {
                        out.nullValue();
                    }
                    break;
                case EXTERNAL_DB:
                    DataSourceExternalDbSettings extDbSettings = value.getExtDbSettings();
                    if (extDbSettings != null) {
                        gson.toJson(extDbSettings, extDbSettings.getClass(), out);
                    } else {
                        out.nullValue();
                    }
                    break;
                case GEOTRACKING:
                    // Geotracking settings are written inline as one-key objects rather than
                    // through Gson.
                    out.beginObject();
                    out.name("DynamoDataSourceId").value(value.getGeotrackingSettings().getDynamoDataSourceId());
                    out.endObject();
                    break;
                case GEOTRACKING_DYNAMO_DB:
                    out.beginObject();
                    out.name("DynamoTableName").value(value.getGeotrackingDynamoDbSettings().getTableName());
                    out.endObject();
                    break;
                default:
                    out.nullValue();
                    break;
            }
            // Closes settings; relationships then go at the top level of the data source object.
            out.endObject();
            List<Relationship> relationships = value.getRelationships();
            if (relationships != null && !relationships.isEmpty()) {
                out.name("relationships").beginArray();
                for (Relationship relationship : relationships) {
                    gson.toJson(relationship, relationship.getClass(), out);
                }
                out.endArray();
            }
            out.endObject();
        }
    }

    @Override
    public DataSource read(JsonReader in) throws IOException {
        return null;
    }
}
