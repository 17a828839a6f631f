/*
 * Parsed hint and validation settings for an input. fromJson requires integer margin and fontSize
 * values. The validation and description objects and each key inside them are optional: missing
 * ones keep the defaults of null strings, a red error color and a gray hint color. Colors are
 * converted from nested JSON objects by Config.jsonToIntColor.
 */
package com.solrafen.norranex.config.controls;

import android.graphics.Color;

import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;

public class Instructions {
    private String validationRegex;
    private String errorMessage;
    private String instructionsMessage;
    private int margin;
    private int fontSize;
    /**
     * Android packed ARGB ints, used whenever the JSON gives no fontColor for that part.
     */
    private int errorMessageFontColor = Color.RED;
    private int instructionsFontColor = Color.GRAY;

    public static Instructions fromJson(JsonObject json) {
        Instructions instructions = new Instructions();

        // Both keys must exist: a missing key yields null and getAsInt throws
        // NullPointerException, while non-numeric text throws NumberFormatException.
        instructions.margin = json.get("margin").getAsInt();
        instructions.fontSize = json.get("fontSize").getAsInt();

        if (json.has("validation")) {
            // getAsJsonObject throws IllegalStateException if "validation" is present but is not
            // an object; the same holds for "description" below.
            JsonObject validation = json.get("validation").getAsJsonObject();
            if (validation.has("regex")) {
                instructions.validationRegex = validation.get("regex").getAsString();
            }
            if (validation.has("fontColor")) {
                instructions.errorMessageFontColor = Config.jsonToIntColor(validation.get("fontColor").getAsJsonObject());
            }
            if (validation.has("errorMessage")) {
                instructions.errorMessage = validation.get("errorMessage").getAsString();
            }
        }

        if (json.has("description")) {
            JsonObject description = json.get("description").getAsJsonObject();
            if (description.has("text")) {
                instructions.instructionsMessage = description.get("text").getAsString();
            }
            if (description.has("fontColor")) {
                instructions.instructionsFontColor = Config.jsonToIntColor(description.get("fontColor").getAsJsonObject());
            }
        }

        return instructions;
    }

    public String getValidationRegex() {
        return validationRegex;
    }

    public int getErrorMessageFontColor() {
        return errorMessageFontColor;
    }

    public String getInstructionsMessage() {
        return instructionsMessage;
    }

    public int getInstructionsFontColor() {
        return instructionsFontColor;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getMargin() {
        return margin;
    }

    public int getFontSize() {
        return fontSize;
    }
}
