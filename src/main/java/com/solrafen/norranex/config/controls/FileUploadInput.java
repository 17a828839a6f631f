/*
 * Holds the settings of a file-upload form control, read once from JSON in the constructor: the
 * target data source id, the document type, how rows are added, and a list of mappings between
 * formula fields and data source fields. Later lookups chain together. A formula field is resolved
 * to its mapped data source field id. That id is resolved, through the application-wide config's
 * data source, to the field's declared type. The type string is then turned into a DataType.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.database.DataSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileUploadInput extends FormInput {

    /**
     * Stays 0 when the JSON has no "dataSourceId" key.
     */
    private int datasourceId;
    /**
     * Starts empty so lookups simply find nothing when the JSON has no "fieldsMapping"; when the
     * key is present, the whole list is replaced.
     */
    private List<DataMapping> fieldsMappings = new ArrayList<>();
    private DocumentType documentType;
    private AddType addType;

    public FileUploadInput(NorranexButton button, JsonObject json, Config config) {
        super(button);
        parseFromJson(json, config);
    }

    private void parseFromJson(JsonObject jsonObject, Config config) {
        if (jsonObject.get("dataSourceId") != null) {
            datasourceId = jsonObject.get("dataSourceId").getAsInt();
        }

        if (jsonObject.get("documentType") != null) {
            // Only the exact, case-sensitive string "XLS" gives XLS; any other value gives
            // NOT_DEFINED, and a missing key leaves the field null.
            documentType = jsonObject.get("documentType").getAsString().equals("XLS") ? DocumentType.XLS : DocumentType.NOT_DEFINED;
        }

        JsonElement jsonAddType = jsonObject.get("addType");
        if (jsonAddType != null) {
            // Any value other than "append" or "overwrite", or a missing key, leaves addType null.
            switch (jsonAddType.getAsString()) {
                case "append":
                    addType = AddType.APPEND;
                    break;
                case "overwrite":
                    addType = AddType.OVERWRITE;
            }
        }

        JsonElement fieldsMapping = jsonObject.get("fieldsMapping");
        if (fieldsMapping != null) {
            List<JsonObject> dataMappings = new ArrayList<>();
            // The mapping may be an array of objects or a single object, which becomes a one-item
            // list; any other element kind gives an empty list, which still replaces the default.
            // A non-object array element makes Gson's getAsJsonObject throw.
            if (fieldsMapping.isJsonArray()) {
                JsonArray jsonArray = fieldsMapping.getAsJsonArray();
                for (int i = 0; i < jsonArray.size(); i++) {
                    JsonObject jsonObjectItem = jsonArray.get(i).getAsJsonObject();
                    dataMappings.add(jsonObjectItem);
                }
            } else if (fieldsMapping.isJsonObject()) {
                dataMappings.add(fieldsMapping.getAsJsonObject());
            }
            fieldsMappings = parseFieldsMappings(dataMappings, config);
        }
    }

    private List<DataMapping> parseFieldsMappings(List<JsonObject> dataMappingsJson, Config config) {
        List<DataMapping> dataMappings = new ArrayList<>();

        for (JsonObject dataMappingItemJson : dataMappingsJson) {
            DataMapping dataMappingItem = new DataMapping();
            if (dataMappingItemJson.get("formulaField") != null) {
                dataMappingItem.setInputFieldId(dataMappingItemJson.get("formulaField").getAsString());
            }

            if (dataMappingItemJson.get("dataSourceField") != null) {
                // Angle brackets are removed anywhere in the value, so "<Amount>" becomes
                // "Amount". An item missing either key is still added, with that side left unset.
                String dataSourceField = dataMappingItemJson.get("dataSourceField").getAsString()
                        .replace("<", "")
                        .replace(">", "");
                dataMappingItem.setFieldId(dataSourceField);
            }

            dataMappings.add(dataMappingItem);
        }

        return dataMappings;
    }

    public AddType getAddType() {
        return addType;
    }

    public int getDatasourceId() {
        return datasourceId;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public List<DataMapping> getFieldsMappings() {
        return fieldsMappings;
    }

    /**
     * Does a linear search and returns the first match in list order. It returns "" for empty
     * input or when nothing matches; formulaField must not be null.
     */
    public String getFieldIdByFormulaField(String formulaField) {
        if (!formulaField.isEmpty()) {
            Iterator<DataMapping> iterator = getFieldsMappings().iterator();
            while (iterator.hasNext()) {
                DataMapping item = iterator.next();
                if (formulaField.equals(item.getInputFieldId())) {
                    return item.getFieldId();
                }
            }
        }
        return "";
    }

    public enum DocumentType {
        XLS,
        NOT_DEFINED;
    }

    public enum AddType {
        OVERWRITE,
        APPEND;
    }

    /**
     * Returns null when the formula field has no mapping, so callers must handle null.
     */
    public DataType getFieldDataType(String formulaField) {
        String fieldId = getFieldIdByFormulaField(formulaField);
        return fieldId.isEmpty() ? null : getDataTypeByFieldId(fieldId);
    }

    public DataType getDataTypeByFieldId(String fieldId) {
        if (fieldId.isEmpty()) return null;
        // Looks up the data source through the application-wide config, using the id read during
        // parsing, rather than the Config given to the constructor.
        DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(datasourceId);
        String fieldType = dataSource.getFieldById(fieldId).getFieldType();

        return getDataTypeByFieldType(fieldType);
    }

    private DataType getDataTypeByFieldType(String fieldType) {
        DataType dataType = null;
        // "numeric" and "location" both give NUMBER, and "address" gives EMAIL. Any unlisted type,
        // for example "image", returns null; a null fieldType throws in the switch.
        switch (fieldType) {
            case "date":
                dataType = DataType.DATE;
                break;
            case "time":
                dataType = DataType.TIME;
                break;
            case "datetime":
                dataType = DataType.DATETIME;
                break;
            case "numeric":
            case "location":
                dataType = DataType.NUMBER;
                break;
            case "text":
                dataType = DataType.TEXT;
                break;
            case "address":
                dataType = DataType.EMAIL;
                break;
            case "boolean":
                dataType = DataType.BOOLEAN;
                break;
        }
        return dataType;
    }
}
