/*
 * Models a datasource of the app configuration and builds it from JSON in parceFromJson. Parsing
 * fills the field list, the common and category binding settings, one type-specific settings
 * object chosen by the resolved type, and the relationships. List keys accept a single object as
 * well as an array. The lookup methods then answer from this state: where records live, which
 * field is the key, which fields are searchable and which changes are allowed.
 */
package com.solrafen.norranex.database;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.database.relationship.Relationship;

import java.util.ArrayList;
import java.util.List;

/**
 * A datasource of the app configuration: its fields, settings and relationships.
 */
public class DataSource {

    public enum Type {
        SPREADSHEET("spreadsheet"),
        WEB_SERVICE("webService"),
        EXTERNAL_DB("externalDb"),
        FAVORITES("favorites"),
        GEOTRACKING("geotracking"),
        GEOTRACKING_DYNAMO_DB("geotrackingDynamoDb");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matches either the config value or the constant name, ignoring case, so "webService" and
         * "web_service" both give WEB_SERVICE; anything else, null included, falls back to
         * SPREADSHEET.
         */
        public static Type resolveType(String value) {
            for (Type type : values()) {
                if (type.value.equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return SPREADSHEET;
        }
    }

    /**
     * LOCAL datasources keep their records on the device only, GLOBAL ones on the server.
     */
    public enum Scope {
        LOCAL,
        GLOBAL;

        /**
         * Unknown or null values give GLOBAL.
         */
        public static Scope fromValue(String value) {
            for (Scope scope : values()) {
                if (scope.name().equalsIgnoreCase(value)) {
                    return scope;
                }
            }
            return GLOBAL;
        }
    }

    // datasources without command settings allow every change
    private static final DataSourceActionsProvider ALL_ACTIONS = new DataSourceActionsProvider() {
        @Override
        public boolean isHasAddCommand() {
            return true;
        }

        @Override
        public boolean isHasUpdateCommand() {
            return true;
        }

        @Override
        public boolean isHasDeleteCommand() {
            return true;
        }
    };

    private int id;
    private String guid;
    private String name = "";
    private String status;
    private Type type = Type.SPREADSHEET;
    private List<DataField> fields = new ArrayList<>();
    /**
     * Starts as a fresh object rather than null; parceFromJson replaces it only when
     * "settings.common" is an object.
     */
    private DataSourceCommonSettings commonSettings = new DataSourceCommonSettings();
    private List<DataSourceBindingSettings> bindingSettings = new ArrayList<>();
    /**
     * parceFromJson fills at most one of these four, the one that matches the type; the rest stay
     * null.
     */
    private DataSourceWebServiceSettings webSettings;
    private DataSourceExternalDbSettings extDbSettings;
    private DataSourceGeotrackingSettings geotrackingSettings;
    private DataSourceGeotrackingDynamoDbSettings geotrackingDynamoDbSettings;
    private List<Relationship> relationships = new ArrayList<>();

    /**
     * Parses a datasource of the app configuration:
     * {"id", "guid", "name", "status", "type", "fields": [...],
     * "settings": {"common": {...}, "categoryBinding": [...], "&lt;type&gt;": {...}}, "relationships": [...]}
     */
    public static DataSource parceFromJson(JsonObject json) {
        DataSource dataSource = new DataSource();
        // "id" must be present and numeric, or parsing throws here.
        dataSource.setId(json.get("id").getAsInt());
        // Assigned directly, as guid, name and status have no setters; a missing key stores null,
        // which replaces the "" default of name.
        dataSource.guid = getString(json, "guid");
        dataSource.name = getString(json, "name");
        dataSource.status = getString(json, "status");
        String type = getString(json, "type");
        // Without a "type" key the type stays SPREADSHEET; an unknown string also becomes
        // SPREADSHEET through resolveType.
        if (type != null) {
            dataSource.setType(Type.resolveType(type));
        }

        // Each element must be an object; a missing key gives no iterations.
        for (JsonElement fieldElement : getArray(json, "fields")) {
            dataSource.fields.add(DataField.parseFromJson(fieldElement.getAsJsonObject()));
        }

        JsonElement settingsElement = json.get("settings");
        if (settingsElement != null && settingsElement.isJsonObject()) {
            JsonObject settings = settingsElement.getAsJsonObject();
            JsonElement common = settings.get("common");
            if (common != null && common.isJsonObject()) {
                dataSource.setCommonSettings(DataSourceCommonSettings.parseFromJson(common.getAsJsonObject()));
            }
            for (JsonElement bindingElement : getArray(settings, "categoryBinding")) {
                dataSource.bindingSettings.add(DataSourceBindingSettings.parseFromJson(bindingElement.getAsJsonObject()));
            }
            // Looks the type settings up under the config value first, e.g. "webService", then
            // under the enum name "WEB_SERVICE"; this must run after the type is set.
            JsonElement typeSettings = settings.has(dataSource.type.getValue())
                    ? settings.get(dataSource.type.getValue()) : settings.get(dataSource.type.name());
            if (typeSettings != null && typeSettings.isJsonObject()) {
                JsonObject typeSettingsJson = typeSettings.getAsJsonObject();
                // SPREADSHEET, FAVORITES and GEOTRACKING_DYNAMO_DB... only the four listed types
                // have a settings class; for the others the block is not read.
                switch (dataSource.type) {
                    case WEB_SERVICE:
                        dataSource.webSettings = DataSourceWebServiceSettings.parseFromJson(typeSettingsJson);
                        break;
                    case EXTERNAL_DB:
                        dataSource.extDbSettings = DataSourceExternalDbSettings.parseFromJson(typeSettingsJson);
                        break;
                    case GEOTRACKING:
                        dataSource.geotrackingSettings = DataSourceGeotrackingSettings.parseFromJson(typeSettingsJson);
                        break;
                    case GEOTRACKING_DYNAMO_DB:
                        dataSource.geotrackingDynamoDbSettings = DataSourceGeotrackingDynamoDbSettings.parseFromJson(typeSettingsJson);
                        break;
                    default:
                        break;
                }
            }
        }

        // Relationships are read from the top level, not from "settings".
        for (JsonElement relationshipElement : getArray(json, "relationships")) {
            dataSource.relationships.add(Relationship.ParceFromJson(relationshipElement.getAsJsonObject()));
        }
        return dataSource;
    }

    private static String getString(JsonObject json, String name) {
        JsonElement element = json.get(name);
        // Returns null, not a default, for missing or JSON null keys.
        return element != null && !element.isJsonNull() ? element.getAsString() : null;
    }

    // an element that is one object instead of an array is taken as an array of one
    private static JsonArray getArray(JsonObject json, String name) {
        JsonElement element = json.get(name);
        JsonArray result;
        if (element == null || element.isJsonNull()) {
            // A missing or null key gives a new empty array, so loops over it do nothing.
            result = new JsonArray();
        } else if (element.isJsonArray()) {
            result = element.getAsJsonArray();
        } else {
            result = new JsonArray();
            // Wraps any other value, e.g. "fields": {...} becomes a one-element array; a wrapped
            // primitive then fails at getAsJsonObject in the callers.
            result.add(element);
        }
        return result;
    }

    /**
     * @return true if the records are kept on the server
     */
    public boolean isRemote() {
        // False when commonSettings is null or its scope is LOCAL.
        return commonSettings != null && commonSettings.getScope() == Scope.GLOBAL;
    }

    /**
     * Configured fields are searched first, so a configured system field wins over a built one;
     * ids are compared exactly, case included.
     */
    public DataField getFieldById(String fieldId) {
        for (DataField field : fields) {
            if (field.getId() != null && field.getId().equals(fieldId)) {
                return field;
            }
        }
        // Ids that are neither configured nor system fields give null.
        if (!DataField.getSystemFields().contains(fieldId)) {
            return null;
        }
        // every record has the system fields, whether the config lists them or not
        DataField field = new DataField();
        // A new field is built on every call, so repeated lookups return different objects that
        // are still equal (same id, type "text").
        field.setId(fieldId);
        field.setName(fieldId);
        // Only norranex_primary_key is marked as a key; e.g. norranex_userid gives a hidden
        // non-key field.
        field.setPrimaryKey(DataField.PRIMARY_KEY.equals(fieldId));
        field.setHidden(true);
        return field;
    }

    /**
     * Keeps config order and checks only configured fields, so built system fields never appear.
     */
    public List<DataField> getSearchableFields() {
        List<DataField> result = new ArrayList<>();
        for (DataField field : fields) {
            if (field.isSearchable()) {
                result.add(field);
            }
        }
        return result;
    }

    /**
     * @return the settings that tell which of add, update and delete the datasource allows
     */
    public DataSourceActionsProvider getDataSourceActionsProvider() {
        // The allow-all provider stays when the type is neither web service nor external DB, or
        // when its settings are missing; e.g. a GEOTRACKING datasource allows add, update and
        // delete.
        DataSourceActionsProvider provider = ALL_ACTIONS;
        if (type == Type.WEB_SERVICE && webSettings != null) {
            provider = webSettings;
        } else if (type == Type.EXTERNAL_DB && extDbSettings != null) {
            provider = extDbSettings;
        }
        return provider;
    }

    /**
     * The first field flagged as primary key wins. With none flagged, getFieldById returns a
     * configured or built norranex_primary_key field, so the result is never null.
     */
    public DataField getPrimaryKeyField() {
        for (DataField field : fields) {
            if (field.isPrimaryKey()) {
                return field;
            }
        }
        return getFieldById(DataField.PRIMARY_KEY);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Returns the list itself, so changes made by callers alter the datasource.
     */
    public List<DataField> getFields() {
        return fields;
    }

    public void setFields(List<DataField> fields) {
        this.fields = fields;
    }

    public DataSourceCommonSettings getCommonSettings() {
        return commonSettings;
    }

    public void setCommonSettings(DataSourceCommonSettings commonSettings) {
        this.commonSettings = commonSettings;
    }

    public List<DataSourceBindingSettings> getBindingSettings() {
        return bindingSettings;
    }

    public DataSourceWebServiceSettings getWebSettings() {
        return webSettings;
    }

    public DataSourceExternalDbSettings getExtDbSettings() {
        return extDbSettings;
    }

    public DataSourceGeotrackingSettings getGeotrackingSettings() {
        return geotrackingSettings;
    }

    public DataSourceGeotrackingDynamoDbSettings getGeotrackingDynamoDbSettings() {
        return geotrackingDynamoDbSettings;
    }

    public List<Relationship> getRelationships() {
        return relationships;
    }

    public void setRelationships(List<Relationship> relationships) {
        this.relationships = relationships;
    }
}
