/*
 * Builds a button from a base button plus the "selectControls" array of its JSON, keeping the
 * listed control ids in their config order.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies the filters of the given controls (refreshes them) on click.
 */
public class SelectButton extends NorranexButton {

    private List<String> selectControls = new ArrayList<>();

    public SelectButton(NorranexButton button, JsonObject json) {
        super(button);
        // Runs after the superclass constructor, so the id list is filled before the button is
        // handed out.
        parseFromJson(json);
    }

    /**
     * Appends each array element as a string. A missing or non-array value leaves the list empty,
     * and an element that is not a plain value can make getAsString throw.
     */
    private void parseFromJson(JsonObject json) {
        JsonElement selectControlsJson = json.get("selectControls");
        if (selectControlsJson != null && selectControlsJson.isJsonArray()) {
            JsonArray controlIds = selectControlsJson.getAsJsonArray();
            for (int i = 0; i < controlIds.size(); i++) {
                selectControls.add(controlIds.get(i).getAsString());
            }
        }
    }

    /**
     * Returns the field itself, so changes made by callers show in the button.
     */
    public List<String> getSelectControls() {
        return selectControls;
    }
}
