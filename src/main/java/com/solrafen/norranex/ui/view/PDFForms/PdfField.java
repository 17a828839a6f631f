/*
 * Holds one form field on a PDF page: its place and size, its value and the kind of control it is,
 * plus optional options, extra values and a default. fromJson builds a field from a JSON object
 * and returns null when any step of the parse fails. toJson writes the field back either in the
 * raw layout that fromJson reads or in a shorter layout with renamed keys. The copy constructor
 * duplicates a field, and clear and reset set the value back to empty or to the default while
 * keeping isChanged consistent with that default.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PdfField implements Serializable {


    public int page;
    public int left;
    public int top;
    public int width;
    public int height;
    public int fieldId;
    public String value;
    /**
     * For checkbox and radio fields, these hold the values that mean checked and unchecked; clear
     * and reset use disableValue.
     */
    public String enableValue;
    public String disableValue;
    public Map<String, String> additionalValues;
    public FieldType itemType;
    public boolean isUserField;
    public boolean isInEditMode;
    public boolean canEditPositionAndSize;
    /**
     * Null means the JSON gave no multiline flag, and toJson then leaves it out; fontSize works
     * the same way.
     */
    public Boolean isMultiline = null;
    /**
     * Stays -1 when the JSON has no maxLength.
     */
    public int maxLength = -1;
    public Integer fontSize = null;
    /**
     * Defaults to true; only an isValid key in the JSON changes it.
     */
    public boolean isValid = true;
    public String name;

    public static final String ADDITIONAL_VALUE_LOCATION = "location";
    public static final String ADDITIONAL_VALUE_MAP_IMAGE = "map_image";

    //If it's not blank reset() uses it instead of an empty value.
    public String defaultValue;
    public boolean isChanged;
    public List<Option> options;

    private static final String TAG = PdfField.class.getSimpleName();

    /**
     * Parses the text as a JSON object and delegates to the other overload. Malformed text, or
     * text that is not an object, throws here, outside that overload's catch.
     */
    public static PdfField fromJson(String json) {
        JsonParser parser = new JsonParser();
        final JsonObject itemJson = parser.parse(json).getAsJsonObject();
        return fromJson(itemJson);
    }

    public static PdfField fromJson(JsonObject itemJson) {
        PdfField res = null;
        // Any exception below makes the whole result null rather than a partly filled field. This
        // includes the NullPointerException thrown when a required key is missing, such as
        // fieldId, type, left, top, width, height, isUserField, isInEditMode or canEdit.
        try {
            res = new PdfField();
            res.fieldId = itemJson.get("fieldId").getAsInt();
            // A missing subtype is read as "", which matches the constants built without one.
            res.itemType = FieldType.fromString(itemJson.get("type").getAsString(),
                    itemJson.has("subtype") ? itemJson.get("subtype").getAsString() : "");
            res.left = itemJson.get("left").getAsInt();
            res.top = itemJson.get("top").getAsInt();
            res.width = itemJson.get("width").getAsInt();
            res.height = itemJson.get("height").getAsInt();
            // page stays 0 when the key is absent.
            if (itemJson.has("page")) {
                res.page = itemJson.get("page").getAsInt();
            }
            // value is null rather than empty when the key is absent.
            res.value = itemJson.has("value") ? itemJson.get("value").getAsString() : null;
            res.isUserField = itemJson.get("isUserField").getAsBoolean();
            res.isInEditMode = itemJson.get("isInEditMode").getAsBoolean();
            res.canEditPositionAndSize = itemJson.get("canEdit").getAsBoolean();
            if(itemJson.has("isMultiline")) {
                res.isMultiline = itemJson.get("isMultiline").getAsBoolean();
            }
            if(itemJson.has("maxLength")) {
                res.maxLength = itemJson.get("maxLength").getAsInt();
            }
            if(itemJson.has("fontSize")) {
                // Read as a double and truncated, so 11.7 becomes 11.
                res.fontSize = (int) itemJson.get("fontSize").getAsDouble();
            }
            if (itemJson.has("options")) {
                res.options = new ArrayList<>();
                // A non-array options value leaves an empty list rather than null. An entry that
                // lacks a title or a value gets "" for it.
                if (itemJson.get("options").isJsonArray()) {
                    JsonArray controlOptions = itemJson.get("options").getAsJsonArray();
                    for (int i = 0; i < controlOptions.size(); i++) {
                        JsonObject option = controlOptions.get(i).getAsJsonObject();
                        String title = option.has("title") ? option.get("title").getAsString() : "";
                        String value = option.has("value") ? option.get("value").getAsString() : "";
                        res.options.add(new Option(title, value));
                    }
                }
            }
            if(itemJson.has("name")) {
                res.name = itemJson.get("name").getAsString();
            }
            // Once enableValue is present, disableValue is required; without it the parse fails
            // and the result is null.
            if (itemJson.has("enableValue")) {
                res.enableValue = itemJson.get("enableValue").getAsString();
                res.disableValue = itemJson.get("disableValue").getAsString();
            }
            if (itemJson.has("isValid")) {
                res.isValid = itemJson.get("isValid").getAsBoolean();
            }
            if (itemJson.has("defaultValue")) {
                res.defaultValue = itemJson.get("defaultValue").getAsString();
            }
            if (itemJson.has("isChanged")) {
                res.isChanged = itemJson.get("isChanged").getAsBoolean();
            }
            // Copies each entry into a new map as a string pair, taking the value through
            // getAsString.
            if (itemJson.has("additionalValues")) {
                if (res.additionalValues == null) {
                    res.additionalValues = new HashMap<>();
                } else {
                    res.additionalValues.clear();
                }
                JsonObject additionalValuesJson = itemJson.getAsJsonObject("additionalValues");
                for (Map.Entry<String, JsonElement> additionalValueEntry: additionalValuesJson.entrySet()) {
                    String key = additionalValueEntry.getKey();
                    String value = additionalValueEntry.getValue().getAsString();
                    res.additionalValues.put(key, value);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error while parsing " + itemJson + ". " + ex.getMessage(), ex);
            res = null;
        }
        return  res;
    }

    public PdfField() {
    }

    /**
     * Copies every field. Options are duplicated one by one through Option's copy constructor, but
     * additionalValues refers to the same map object as the source's, so a change to it shows in
     * both fields.
     */
    public PdfField(PdfField source) {
        this.page = source.page;
        this.left = source.left;
        this.top = source.top;
        this.width = source.width;
        this.height = source.height;
        this.fieldId = source.fieldId;
        this.value = source.value;
        this.enableValue = source.enableValue;
        this.disableValue = source.disableValue;
        this.additionalValues = source.additionalValues;
        this.itemType =  source.itemType;
        this.isUserField = source.isUserField;
        this.isInEditMode = source.isInEditMode;
        this.canEditPositionAndSize = source.canEditPositionAndSize;
        this.isMultiline = source.isMultiline;
        this.maxLength = source.maxLength;
        this.name = source.name;
        this.defaultValue = source.defaultValue;
        this.isChanged = source.isChanged;

        if (source.options != null) {
            this.options = new ArrayList<>();
            for (Option option : source.options) {
                this.options.add(new Option(option));
            }
        }
        this.fontSize = source.fontSize;
        this.isValid = source.isValid;
    }

    public JsonElement toJson() {
        return toJson(false);
    }

    /**
     * With rawConverting true, the keys match what fromJson reads, so the output can be parsed
     * back. With false, isUserField is written inverted as predefined and isMultiline as
     * multiline. An empty subtype, fieldId, defaultValue, isChanged, isInEditMode, canEdit and
     * disableValue are left out, so fromJson would return null for that output because fieldId is
     * missing.
     */
    public JsonElement toJson(boolean rawConverting) {
        JsonObject itemJson = new JsonObject();
        if (rawConverting) {
            itemJson.addProperty("isUserField", isUserField);
        } else {
            itemJson.addProperty("predefined", !isUserField);
        }
        itemJson.addProperty("value", value);
        String type = itemType.value;
        itemJson.addProperty("type", type);
        // TEXT writes subtype "" only in raw mode, while TEXT_DATE writes "date" in both modes.
        if (rawConverting || StringUtils.isNotBlank(itemType.subtype)) {
            itemJson.addProperty("subtype", itemType.subtype);
        }
        if (rawConverting) {
            itemJson.addProperty("fieldId", fieldId);
            itemJson.addProperty("defaultValue", defaultValue);
            itemJson.addProperty("isChanged", isChanged);
            itemJson.addProperty("isInEditMode", isInEditMode);
            itemJson.addProperty("canEdit", canEditPositionAndSize);
        }
        itemJson.addProperty("page", page);
        itemJson.addProperty("left", left);
        itemJson.addProperty("top", top);
        itemJson.addProperty("width", width);
        itemJson.addProperty("height", height);
        // Blank names and blank enableValues are left out, so disableValue is written only next to
        // a non-blank enableValue.
        if(StringUtils.isNotBlank(name)) {
            itemJson.addProperty("name", name);
        }
        if(StringUtils.isNotBlank(enableValue)) {
            itemJson.addProperty("enableValue", enableValue);
            if (rawConverting) {
                itemJson.addProperty("disableValue", disableValue);
            }
        }
        if(fontSize != null) {
            itemJson.addProperty("fontSize", fontSize);
        }
        if(isMultiline != null) {
            itemJson.addProperty(rawConverting ? "isMultiline" : "multiline", isMultiline);
        }

        if (options != null) {
            JsonArray optionsJson = new JsonArray();
            for(Option o : options) {
                JsonObject resObj = new JsonObject();
                resObj.addProperty("title", o.title);
                resObj.addProperty("value", o.value);
                optionsJson.add(resObj);
            }
            itemJson.add("options", optionsJson);
        }
        return itemJson;
    }


    /**
     * Empties the value, or unchecks a checkbox or radio by setting it to disableValue. isChanged
     * becomes true when a non-blank default exists, because the cleared value then differs from
     * what reset would restore. With default "N/A", clear gives "" and isChanged true.
     */
    public void clear() {
        if (itemType == FieldType.CHECKBOX || itemType == FieldType.RADIO) {
            value = disableValue;
        } else {
            value = "";
        }
        isChanged = StringUtils.isNotBlank(defaultValue);
    }

    /**
     * Restores the default and marks the field unchanged. With default "N/A" the value becomes
     * "N/A"; with a blank default a checkbox gets disableValue and a text field gets "".
     */
    public void reset() {
        isChanged = false;
        if (StringUtils.isNotBlank(defaultValue)) {
            value = defaultValue;
        } else if (itemType == FieldType.CHECKBOX || itemType == FieldType.RADIO) {
            value = disableValue;
        } else {
            value = "";
        }
    }

}
