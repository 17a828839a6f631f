/*
 * A text input for counts that always reports auto-fill as enabled and reads its minimum from the
 * JSON key minLength, defaulting to 1.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonObject;

public class CountInput extends TextInput {
    private int minValue = 1;

    public CountInput(NorranexButton button, JsonObject element, int controlViewType) {
        super(button, element, controlViewType);
        parseFromJson(element);
    }

    @Override
    public boolean isEnableAutoFill() {
        return true;
    }

    /**
     * Runs after the TextInput constructor has handled the same element; getAsInt throws if
     * minLength cannot be read as an int.
     */
    private void parseFromJson(JsonObject element) {
        if (element.has("minLength")) {
            minValue = element.get("minLength").getAsInt();
        }
    }

    public int getMinValue() {
        return minValue;
    }
}
