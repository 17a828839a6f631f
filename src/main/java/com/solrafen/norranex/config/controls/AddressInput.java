/*
 * Reads an address list input's settings from JSON and binds its child text inputs to address
 * fields. parseFromJson runs the base-class parse first. It then copies the optional placeholder,
 * empty-list message, theme name and six part control ids. Last, it passes over the child controls
 * once. Each control whose id matches one of the configured part ids gets a fixed FieldId. The
 * binding needs every id read first, so it must stay the final step. The part-id setters return
 * this for chaining, and the input's own fieldId is set only through setFieldId.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FieldId;

public class AddressInput extends AbstractListInput implements HasFieldId {

    private String placeholder = "";
    private String emptyMessage = "";
    /**
     * Each part control id stays an empty string unless its key appears in the JSON.
     */
    private String lineOneCtrlId = "";
    private String lineTwoCtrlId = "";
    private String stateCtrlId = "";
    private String cityCtrlId = "";
    private String countryCtrlId = "";
    private String zipCtrlId = "";
    /**
     * Unlike the other strings this has no default, so getInputThemeName returns null when
     * "inputTheme" is absent.
     */
    private String inputThemeName;
    /**
     * Not read from JSON here; stays null until setFieldId is called.
     */
    private FieldId fieldId;

    public AddressInput(Control button) {
        super(button);
    }

    @Override
    public void parseFromJson(JsonObject json, Config config, Gson configGson) {
        // Each key below is optional and, when absent, leaves the current value unchanged. The
        // JSON key names differ from the property names, for example "placeHolder",
        // "emptyListMessage" and "line1CtrlId".
        super.parseFromJson(json, config, configGson);

        if (json.has("placeHolder")) {
            setPlaceholder(json.get("placeHolder").getAsString());
        }

        if (json.has("emptyListMessage")) {
            setEmptyMessage(json.get("emptyListMessage").getAsString());
        }

        if (json.has("line1CtrlId")) {
            setLineOneCtrlId(json.get("line1CtrlId").getAsString());
        }

        if (json.has("line2CtrlId")) {
            setLineTwoCtrlId(json.get("line2CtrlId").getAsString());
        }

        if (json.has("cityCtrlId")) {
            setCityCtrlId(json.get("cityCtrlId").getAsString());
        }

        if (json.has("stateCtrlId")) {
            setStateCtrlId(json.get("stateCtrlId").getAsString());
        }

        if (json.has("countryCtrlId")) {
            setCountryCtrlId(json.get("countryCtrlId").getAsString());
        }

        if (json.has("zipCtrlId")) {
            setZipCtrlId(json.get("zipCtrlId").getAsString());
        }

        if (json.has("inputTheme")) {
            inputThemeName = json.get("inputTheme").getAsString();
        }

        // Must come after all part ids are read, because matching compares each control id against
        // them.
        setControlsDatasourceFields();
    }

    /**
     * Checks each control's id against the part ids in a fixed order: line one, line two, city,
     * state, country, zip. Only the first match applies, and the control is cast to TextInput, so
     * a matched control must be a TextInput or the cast throws ClassCastException. Unmatched
     * controls are left alone. For example, with cityCtrlId "c7", the control "c7" gets FieldId
     * "City". If the same id were given for line two and city, it would get "Line2".
     */
    private void setControlsDatasourceFields() {
        for (Control control : getControls()) {
            String controlId = control.getControlId();

            if (controlId.equals(getLineOneCtrlId())) {
                ((TextInput) control).setFieldId(FieldId.fromString("Line1"));
            } else if (controlId.equals(getLineTwoCtrlId())) {
                ((TextInput) control).setFieldId(FieldId.fromString("Line2"));
            } else if (controlId.equals(getCityCtrlId())) {
                ((TextInput) control).setFieldId(FieldId.fromString("City"));
            } else if (controlId.equals(getStateCtrlId())) {
                ((TextInput) control).setFieldId(FieldId.fromString("State"));
            } else if (controlId.equals(getCountryCtrlId())) {
                ((TextInput) control).setFieldId(FieldId.fromString("Country"));
            } else if (controlId.equals(getZipCtrlId())) {
                ((TextInput) control).setFieldId(FieldId.fromString("Zip"));
            }
        }
    }

    public String getInputThemeName() {
        return inputThemeName;
    }

    @Override
    protected String getFormViewKey() {
        return "addressView";
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public String getEmptyMessage() {
        return emptyMessage;
    }

    /**
     * This and the part-id setters return this for chaining; setPlaceholder returns void.
     */
    public AddressInput setEmptyMessage(String emptyMessage) {
        this.emptyMessage = emptyMessage;
        return this;
    }

    public String getLineOneCtrlId() {
        return lineOneCtrlId;
    }

    public AddressInput setLineOneCtrlId(String lineOneCtrlId) {
        this.lineOneCtrlId = lineOneCtrlId;
        return this;
    }

    public String getLineTwoCtrlId() {
        return lineTwoCtrlId;
    }

    public AddressInput setLineTwoCtrlId(String lineTwoCtrlId) {
        this.lineTwoCtrlId = lineTwoCtrlId;
        return this;
    }

    public String getCityCtrlId() {
        return cityCtrlId;
    }

    public AddressInput setCityCtrlId(String cityCtrlId) {
        this.cityCtrlId = cityCtrlId;
        return this;
    }

    public String getStateCtrlId() {
        return stateCtrlId;
    }

    public AddressInput setStateCtrlId(String stateCtrlId) {
        this.stateCtrlId = stateCtrlId;
        return this;
    }

    public String getCountryCtrlId() {
        return countryCtrlId;
    }

    public AddressInput setCountryCtrlId(String countryCtrlId) {
        this.countryCtrlId = countryCtrlId;
        return this;
    }

    public String getZipCtrlId() {
        return zipCtrlId;
    }

    public AddressInput setZipCtrlId(String zipCtrlId) {
        this.zipCtrlId = zipCtrlId;
        return this;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }
}
