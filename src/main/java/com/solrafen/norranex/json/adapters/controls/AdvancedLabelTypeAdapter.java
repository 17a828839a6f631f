/*
 * Builds an AdvancedLabel from one control object of the config; write does nothing, so the
 * adapter only reads. The whole object is first parsed into a JsonObject tree, so properties can
 * be looked up by name in any order. Each key that is present is then copied onto the label. The
 * frame, themes and flags are handed to the Gson given at construction, so the adapters registered
 * with that Gson decide how they are parsed.
 */
package com.solrafen.norranex.json.adapters.controls;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.config.controls.AdvancedLabel;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.config.themes.BackgroundLabelTheme;
import com.solrafen.norranex.config.themes.TextLabelTheme;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Reads an "AdvancedLabel" control of the config. The frame stays in canvas units (the label's
 * presenter scales it); the themes are read with the config's Gson, flags may be 0/1.
 * <pre>
 * {"controlType": "AdvancedLabel", "controlId": "id", "frame": {"top", "left", "width", "height"},
 *  "text": "text or &lt;fieldId&gt;", "lines": 0, "isHtml": 0, "autoHeight": 0, "autoShrink": 0,
 *  "autoLink": 0, "alpha": 1, "alignment": 0 (left), 1 (center) or 2 (right),
 *  "textLabelTheme": {...}, "backgroundLabelTheme": {...}}
 * </pre>
 */
public class AdvancedLabelTypeAdapter extends TypeAdapter<AdvancedLabel> {

    /**
     * Used with matches(), so it accepts only a text that is one whole angle-bracketed name:
     * "<price>" matches, but "Cost: <price>" and "<a<b>>" do not.
     */
    private static final Pattern FIELD_ID_PATTERN = Pattern.compile("<([^<>]*)>");

    /**
     * Parses the nested frame, theme and flag values.
     */
    private final Gson gson;

    public AdvancedLabelTypeAdapter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public void write(JsonWriter out, AdvancedLabel value) throws IOException {
        //empty method
    }

    @Override
    public AdvancedLabel read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // Consumes the whole label object from the stream; getAsJsonObject throws
        // IllegalStateException when the value is not an object, for example an array.
        JsonObject json = new JsonParser().parse(in).getAsJsonObject();

        AdvancedLabel label = new AdvancedLabel();
        // The internal control type is always BUTTON_TEXT, whatever the config says; the config's
        // own type string is kept separately through setControlTypeConfig.
        label.setControlType(ControlType.BUTTON_TEXT);

        JsonElement controlId = json.get("controlId");
        // The element is passed as it is, including null when the key is absent.
        label.setControlIdFromJson(controlId);
        if (json.has("controlType")) {
            label.setControlTypeConfig(json.get("controlType").getAsString());
        }
        if (json.has("name")) {
            label.setName(json.get("name").getAsString());
        }
        if (json.has("title")) {
            // "title" fills both the label and the title.
            label.setLabel(json.get("title").getAsString());
            label.setTitle(json.get("title").getAsString());
        }
        if (json.has("frame")) {
            label.setFrame(gson.fromJson(json.get("frame"), NorranexFrame.class));
        }

        if (json.has("text")) {
            String text = json.get("text").getAsString();
            label.setText(text);
            // A text that is only a field reference binds the label to that field and is also kept
            // as its text.
            if (FIELD_ID_PATTERN.matcher(text).matches()) {
                label.setFieldId(FieldId.fromString(text));
            }
        }
        // "fieldId" is read after "text", so when both are present the explicit field id replaces
        // the one taken from the text.
        if (json.has("fieldId")) {
            label.setFieldId(FieldId.parseFromJson(json.get("fieldId")));
        }
        if (json.has("lines")) {
            label.setLines(json.get("lines").getAsInt());
        }
        // Absent flags are set to false, not left as they were.
        label.setHtml(getBoolean(json, "isHtml"));
        label.setAutoHeight(getBoolean(json, "autoHeight"));
        label.setAutoShrink(getBoolean(json, "autoShrink"));
        label.setAutoLink(getBoolean(json, "autoLink"));
        if (json.has("alpha")) {
            label.setAlpha(json.get("alpha").getAsDouble());
        }
        if (json.has("alignment")) {
            label.setAlignment(json.get("alignment").getAsInt());
        }
        if (json.has("textLabelTheme")) {
            label.setTextLabelTheme(gson.fromJson(json.get("textLabelTheme"), TextLabelTheme.class));
        }
        if (json.has("backgroundLabelTheme")) {
            label.setBackgroundLabelTheme(gson.fromJson(json.get("backgroundLabelTheme"), BackgroundLabelTheme.class));
        }
        return label;
    }

    /**
     * Gives false for a missing key and for a JSON null, because Gson returns null for JsonNull.
     * Otherwise, the Gson's Boolean adapter decides which values count as true.
     */
    private boolean getBoolean(JsonObject json, String key) {
        Boolean value = null;
        JsonElement element = json.get(key);
        if (element != null) {
            value = gson.fromJson(element, Boolean.class);
        }
        return value != null && value;
    }
}
