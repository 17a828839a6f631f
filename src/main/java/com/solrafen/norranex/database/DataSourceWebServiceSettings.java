/*
 * Reads the settings JSON of a web service datasource once, in parseFromJson, into four command
 * flags, an OAuth mode and a map of select parameters keyed by name. The add, update and delete
 * flags are reported through DataSourceActionsProvider. The class has no setters, but
 * getSelectRequestParams returns the live map, so changes made through it stay in these settings.
 */
package com.solrafen.norranex.database;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;

/**
 * Settings of a web service datasource: the commands it has, its OAuth mode ("none", "user", ...)
 * and the input parameters of its select command.
 */
public class DataSourceWebServiceSettings implements DataSourceActionsProvider {

    /**
     * Holds the name and required flag of one select parameter as declared in the settings;
     * parseFromJson fills its public fields.
     */
    public static class WebServiceRequestParam {
        public String name;
        public boolean required;
    }

    private boolean hasSelectCommand;
    private boolean hasAddCommand;
    private boolean hasUpdateCommand;
    private boolean hasDeleteCommand;
    private String oAuthMode = "none";
    private HashMap<String, WebServiceRequestParam> selectRequestParams = new HashMap<>();

    /**
     * {"select": {"requestParams": {"params": [{"@name": ..., "@required": ...}]}}, "add": ...,
     * "update": ..., "delete": ..., "oAuthMode": ...}
     */
    public static DataSourceWebServiceSettings parseFromJson(JsonObject json) {
        DataSourceWebServiceSettings settings = new DataSourceWebServiceSettings();
        // A command counts as present whenever its key exists, even when its value is empty or
        // JSON null: {"add": null} still sets hasAddCommand, because Gson keeps null members.
        settings.hasSelectCommand = json.has("select");
        settings.hasAddCommand = json.has("add");
        settings.hasUpdateCommand = json.has("update");
        settings.hasDeleteCommand = json.has("delete");
        JsonElement oAuthModeElement = json.get("oAuthMode");
        if (oAuthModeElement != null && !oAuthModeElement.isJsonNull()) {
            settings.oAuthMode = oAuthModeElement.getAsString();
        }
        JsonElement selectElement = json.get("select");
        if (selectElement != null && selectElement.isJsonObject()) {
            JsonElement requestParamsElement = selectElement.getAsJsonObject().get("requestParams");
            if (requestParamsElement != null && requestParamsElement.isJsonObject()) {
                JsonElement paramsElement = requestParamsElement.getAsJsonObject().get("params");
                if (paramsElement != null && !paramsElement.isJsonNull()) {
                    JsonArray params;
                    // "params" may be a single parameter object or an array; a single one is
                    // wrapped so that both forms share the loop below.
                    if (paramsElement.isJsonArray()) {
                        params = paramsElement.getAsJsonArray();
                    } else {
                        params = new JsonArray();
                        params.add(paramsElement);
                    }
                    for (JsonElement paramElement : params) {
                        // Each entry must be an object with "@name"; otherwise getAsJsonObject or
                        // the name lookup throws and the whole parse fails.
                        JsonObject paramJson = paramElement.getAsJsonObject();
                        WebServiceRequestParam param = new WebServiceRequestParam();
                        param.name = paramJson.get("@name").getAsString();
                        // "@required" wins over "required" whenever the key exists, even as JSON
                        // null, which then makes the parameter optional. Gson reads text such as
                        // "true" as true, and any other text as false.
                        JsonElement requiredElement = paramJson.has("@required") ? paramJson.get("@required") : paramJson.get("required");
                        param.required = requiredElement != null && !requiredElement.isJsonNull() && requiredElement.getAsBoolean();
                        // A later parameter with the same name replaces the earlier one in the
                        // map.
                        settings.selectRequestParams.put(param.name, param);
                    }
                }
            }
        }
        return settings;
    }

    public boolean isHasSelectCommand() {
        return hasSelectCommand;
    }

    @Override
    public boolean isHasAddCommand() {
        return hasAddCommand;
    }

    @Override
    public boolean isHasUpdateCommand() {
        return hasUpdateCommand;
    }

    @Override
    public boolean isHasDeleteCommand() {
        return hasDeleteCommand;
    }

    public String getoAuthMode() {
        return oAuthMode;
    }

    public HashMap<String, WebServiceRequestParam> getSelectRequestParams() {
        return selectRequestParams;
    }
}
