/*
 * Gson adapter that writes web service source settings as a JSON object holding only what is
 * enabled: add, update and delete flags, the OAuth mode unless it is "none", and a nested list of
 * select request parameters.
 */
package com.solrafen.norranex.json.adapters.database;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.database.DataSourceWebServiceSettings;

import java.io.IOException;
import java.util.HashMap;

class WebServiceSettingsTypeAdapter extends TypeAdapter<DataSourceWebServiceSettings> {
    @Override
    public void write(JsonWriter out, DataSourceWebServiceSettings value) throws IOException {
        out.beginObject();
        // A command flag appears only when true; a disabled command leaves no key.
        if (value.isHasAddCommand()) {
            out.name("add").value(true);
        }
        if (value.isHasUpdateCommand()) {
            out.name("update").value(true);
        }
        if (value.isHasDeleteCommand()) {
            out.name("delete").value(true);
        }
        // A null mode does not equal "none", so it is still written.
        if (!"none".equals(value.getoAuthMode())) {
            out.name("oAuthMode").value(value.getoAuthMode());
        }
        // The null check runs before isEmpty so a missing map does not throw; one required
        // parameter named q yields
        // {"select":{"requestParams":{"params":[{"@name":"q","@required":true}]}}}.
        if (value.isHasSelectCommand() && value.getSelectRequestParams() != null && !value.getSelectRequestParams().isEmpty()) {
            out.name("select").beginObject();
            out.name("requestParams").beginObject();
            out.name("params").beginArray();
            HashMap<String, DataSourceWebServiceSettings.WebServiceRequestParam> selectRequestParams = value.getSelectRequestParams();
            // HashMap order is unspecified, so the array order can vary; map keys themselves are
            // not written.
            for (String key : selectRequestParams.keySet()) {
                out.beginObject();
                DataSourceWebServiceSettings.WebServiceRequestParam webServiceRequestParam = selectRequestParams.get(key);
                out.name("@name").value(webServiceRequestParam.name);
                out.name("@required").value(webServiceRequestParam.required);
                out.endObject();
            }
            out.endArray();
            out.endObject();
            out.endObject();
        }
        out.endObject();
    }

    @Override
    public DataSourceWebServiceSettings read(JsonReader in) throws IOException {
        return null;
    }
}
