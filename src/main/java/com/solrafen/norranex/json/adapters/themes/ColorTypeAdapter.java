/*
 * Converts a Color to and from a JSON string. Writing packs alpha, red, green and blue as two
 * lowercase hex digits each after a '#', alpha first. Reading passes a JSON string to
 * ColorUtils.parseColor and wraps the resulting int in a new Color; JSON null gives null.
 */
package com.solrafen.norranex.json.adapters.themes;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.config.themes.common.Color;
import com.solrafen.norranex.utils.ColorUtils;

import java.io.IOException;

public class ColorTypeAdapter extends TypeAdapter<Color> {
    @Override
    public void write(JsonWriter out, Color value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            int red = value.getRed();
            int green = value.getGreen();
            int blue = value.getBlue();
            int alpha = value.getAlpha();

            // Example: alpha 255, red 16, green 32, blue 48 gives "#ff102030".
            String colorStr = String.format("#%02x%02x%02x%02x", new Object[]{alpha, red, green, blue});

            out.value(colorStr);
        }
    }

    @Override
    public Color read(JsonReader in) throws IOException {
        Color color = null;
        JsonToken token = in.peek();
        if (JsonToken.NULL.equals(token)) {
            in.nextNull();
        } else if (JsonToken.STRING.equals(token)) {
            String stringValue = in.nextString();
            int colorInt = ColorUtils.parseColor(stringValue);
            color = new Color(colorInt);
        } else {
            // Numbers, booleans, arrays and objects are consumed so the reader stays aligned, and
            // read returns null for them.
            in.skipValue();
        }
        return color;
    }
}
