/*
 * Configures a date or time input from JSON: the LoginSignUpInput constructor handles the shared
 * keys, then parseFromJson reads format, default and inputTheme. The default may be a single
 * string or an array, and is exposed through HasDefaultValue while the target field comes through
 * HasFieldId. Format starts as DATETIME and the field id as FieldId.EMPTY; the default and the
 * theme name stay null when absent from JSON.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.interfaces.HasDefaultValue;

import java.util.Calendar;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

public class DatetimeInput extends LoginSignUpInput implements HasFieldId, HasDefaultValue {
    private static final String TAG = DatetimeInput.class.getName();

    private DataType format = DataType.DATETIME;
    private FieldId fieldId = FieldId.EMPTY;
    private String defaultValue;
    private String placeHolder = "";
    private Calendar curDateTime = Calendar.getInstance();
    private String inputThemeName;

    public DatetimeInput(NorranexButton button) {
        super(button);
    }

    public DatetimeInput(NorranexButton button, JsonObject element) {
        super(button, element);
        parseFromJson(element);
    }

    private void parseFromJson(JsonObject element) {
        JsonElement jsonElement = element.get("format");
        // A missing format key leaves DATETIME in place.
        if (jsonElement != null) {
            setFormat(DataType.resolveType(jsonElement.getAsString()));
        }

        if (element.get("default") != null) {
            JsonElement defaultValue = element.get("default");

            // For an array such as ["", "  ", "now"], the first two entries are blank and skipped,
            // so the default becomes "now"; an empty or all-blank array leaves the default null.
            if (defaultValue.isJsonArray()) {
                JsonArray defaultValues = defaultValue.getAsJsonArray();

                // the first non-blank entry becomes the default
                Iterator<JsonElement> iterator = defaultValues.iterator();
                while (iterator.hasNext()) {
                    JsonElement tmpValue = iterator.next();
                    String turn = tmpValue.getAsString();
                    if (StringUtils.isNotBlank(turn)) {
                        setDefaultValue(turn);
                        break;
                    }
                }
            } else {
                // A scalar default is taken as it is, even when blank.
                setDefaultValue(defaultValue.getAsString());
            }
        }

        // Without inputTheme, getInputThemeName returns null.
        if (element.has("inputTheme")) {
            inputThemeName = element.get("inputTheme").getAsString();
        }
    }

    public String getInputThemeName() {
        return inputThemeName;
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
        // Taking a fresh Calendar here ties the stored time to the moment the placeholder was last
        // set.
        curDateTime = Calendar.getInstance();
    }

    public DataType getFormat() {
        return format;
    }

    public void setFormat(DataType format) {
        this.format = format;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
