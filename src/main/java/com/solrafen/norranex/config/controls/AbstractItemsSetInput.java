/*
 * Parses a form input whose contents are a set of child controls. A subclass names the JSON key of
 * its view object, and parseFromJson reads that object's label, navigation bar title and controls.
 * Each control entry is turned into a Control through the Config, and controls may be given either
 * as an array or as a single object.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractItemsSetInput extends FormInput {

    public AbstractItemsSetInput(Control button) {
        super(button);
    }

    public void parseFromJson(final JsonObject json, final Config config, final Gson configGson) {
        final String formViewKey = getFormViewKey();
        // If the view key is absent, the label, title and controls are left as they were.
        if(json.has(formViewKey)) {
            JsonObject viewJsonObject = json.get(formViewKey).getAsJsonObject();
            if(viewJsonObject.has("title")) {
                setLabel(viewJsonObject.get("title").getAsString());
            }
            if (viewJsonObject.has("initNavigationBarTitle")) {
                setTitle(viewJsonObject.get("initNavigationBarTitle").getAsString());
            }
            // setControls runs whenever the view object exists, so a view without "controls" gets
            // an empty list instead of keeping its earlier controls.
            List<Control> controls = new ArrayList<>();
            JsonElement controlsJson = viewJsonObject.get("controls");
            if(controlsJson != null) {
                List<JsonObject> jsonControls = getJsonArray(controlsJson);
                for (JsonObject jsonControl : jsonControls) {
                    controls.add(config.getButtonFromObj(jsonControl, configGson));
                }
            }
            setControls(controls);
        }
    }

    protected List<JsonObject> getJsonArray(final JsonElement jsonElement) {
        List<JsonObject> jsonObjectArrayList = new ArrayList<>();
        // Null or a primitive gives an empty list, and a single object gives a list of one; array
        // items that are not objects make getAsJsonObject throw.
        if(jsonElement != null) {
            if(jsonElement.isJsonArray()) {
                JsonArray jsonArray = jsonElement.getAsJsonArray();
                for (int i = 0; i < jsonArray.size(); i++) {
                    JsonObject jsonObjectItem = jsonArray.get(i).getAsJsonObject();
                    jsonObjectArrayList.add(jsonObjectItem);
                }
            } else if(jsonElement.isJsonObject()) {
                jsonObjectArrayList.add(jsonElement.getAsJsonObject());
            }
        }
        return jsonObjectArrayList;
    }

    protected abstract String getFormViewKey();
}
