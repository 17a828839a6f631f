/*
 * Base for form inputs that adds submission settings on top of button state: a parameter name, a
 * required flag, an ordering value, a validation list, and autofill and input-history flags.
 * parseFromJson reads these from a control's JSON object into a given input. It writes order
 * directly because the class has no public setter for it. Flag values are compared as strings, so
 * a JSON number 1 and the string "1" behave alike.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.ui.validation.Validation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

public abstract class FormInput extends NorranexButton {
    private static final String TAG = FormInput.class.getSimpleName();

    private String parameterName;
    /**
     * -1 means no order was given; it is also the fallback when the order value is not an integer.
     */
    private int order = -1;
    private boolean required = false;
    /**
     * getValidations hands out this list itself, so callers add rules to it in place rather than
     * through a setter.
     */
    private List<Validation> validations = new ArrayList<>();
    private boolean enableAutoFill = false;
    private boolean isSaveInputHistory = false;

    protected FormInput() {
    }

    protected FormInput(Control button) {
        super(button);
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public List<Validation> getValidations() {
        return validations;
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public boolean isEnableAutoFill() {
        return enableAutoFill;
    }

    public void setEnableAutoFill(boolean enableAutoFill) {
        this.enableAutoFill = enableAutoFill;
    }

    public boolean isSaveInputHistory() {
        return isSaveInputHistory;
    }

    public void setSaveInputHistory(boolean saveInputHistory) {
        isSaveInputHistory = saveInputHistory;
    }

    public int getOrder() {
        return order;
    }

    /**
     * A key that is absent leaves the input's current value untouched. required is true only for
     * exactly "1", while enableAutoFill is true for anything except "0". So "yes" turns autofill
     * on but leaves required off.
     */
    public static void parseFromJson(JsonObject jsonObject, FormInput input) {
        if (jsonObject.has("required")) {
            String value = jsonObject.get("required").getAsString();
            input.setRequired("1".equals(value));
        }
        JsonElement orderJson = jsonObject.get("order");
        if (orderJson != null && orderJson.isJsonPrimitive()) {
            // NumberUtils.toInt falls back to -1 on text that is not an integer: "3" gives 3,
            // while "2.5" or "abc" give -1.
            input.order = NumberUtils.toInt(orderJson.getAsString(), -1);
        }
        if (jsonObject.has("enableAutoFill")) {
            String value = jsonObject.get("enableAutoFill").getAsString();
            input.setEnableAutoFill(!"0".equals(value));
        }
        // Input history is read only when dataType is present and is not "password", so password
        // inputs keep the default false even if saveInputHistory is "1".
        if (jsonObject.has("saveInputHistory") && jsonObject.has("dataType")) {
            if (!jsonObject.get("dataType").getAsString().equals("password")) {
                String value = jsonObject.get("saveInputHistory").getAsString();
                input.setSaveInputHistory("1".equals(value));
            }
        }
    }
}
