/*
 * Radio option button copied from another button, with its checked state, value, group id and
 * yes/no image names read from JSON.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;

public class RadioInput extends NorranexButton {
    private String noImage = "";
    private String yesImage = "";
    private String value = "";
    private String groupId = "";
    private boolean hasChecked = false;

    public RadioInput(NorranexButton norranexButton, JsonObject json, Config config) {
        super(norranexButton);
        parseFromJson(json, config);
    }

    /**
     * Each key is optional; a missing key keeps the empty-string or false default.
     */
    private void parseFromJson(JsonObject json, Config config) {
        JsonElement hasCheckedJson = json.get("checked");
        if (hasCheckedJson != null) {
            // Only the integer 1 marks the option checked; 0 or 2 leave it unchecked.
            hasChecked = 1 == hasCheckedJson.getAsInt();
        }

        JsonElement valueJson = json.get("value");
        if (valueJson != null) {
            value = valueJson.getAsString();
        }

        JsonElement groupIdJson = json.get("groupId");
        if (groupIdJson != null) {
            groupId = groupIdJson.getAsString();
        }

        JsonElement yesImageJson = json.get("yesImage");
        if (yesImageJson != null) {
            yesImage = yesImageJson.getAsString();
        }

        JsonElement noImageJson = json.get("noImage");
        if (noImageJson != null) {
            noImage = noImageJson.getAsString();
        }
    }

    public boolean isChecked() {
        return hasChecked;
    }

    public String getValue() {
        return value;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getNoImage() {
        return noImage;
    }

    public String getYesImage() {
        return yesImage;
    }
}
