/*
 * Table-style input that adds a placeholder message, optional instructions and a remove-all flag,
 * all read from a JSON control after the parent class parses the table settings.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;

public class MultilineEntryInput extends AbstractTableInput {

    private String placeholderMessage = "";
    private boolean showRemoveAllButton = false;
    private Instructions instructions = null;

    public MultilineEntryInput(NorranexButton norranexButton) {
        super(norranexButton);
    }

    @Override
    public void parseFromJson(JsonObject control, Config config, Gson gson) {
        // The parent parse runs first, so the table fields are already set when the keys below are
        // read.
        super.parseFromJson(control, config, gson);
        if (control.has("placeholderMessage")) {
            placeholderMessage = control.get("placeholderMessage").getAsString();
        }
        if (control.has("instructions")) {
            instructions = Instructions.fromJson(control.get("instructions").getAsJsonObject());
        }

        if (control.has("showRemoveAllButton")) {
            // Only the integer 1 turns the flag on. Any other integer sets it false, and a missing
            // key keeps the current value.
            showRemoveAllButton = control.get("showRemoveAllButton").getAsInt() == 1;
        }
    }


    public String getPlaceholderMessage() {
        return placeholderMessage;
    }

    public Instructions getInstructions() {
        return instructions;
    }

    public boolean isShowRemoveAllButton() {
        return showRemoveAllButton;
    }
}
