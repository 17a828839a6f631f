/*
 * Converts navigation settings between the config JSON and a NavigationSettings object with Gson's
 * streaming API. read accepts loose input: readString turns numbers, strings and booleans into
 * text, which is then parsed. Null properties are skipped, and unknown properties are logged and
 * skipped. write emits the three properties and writes the user-info flag as 1 or 0, which read
 * accepts back.
 */
package com.solrafen.norranex.json.adapters.common;

import android.util.Log;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.config.NavigationSettings;

import java.io.IOException;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Reads "navigationSettings" of the config:
 * <pre>
 * {"navigationType": 0 (bottom tabs) or 1 (side navigation), "showUserInfo": 0/1, "headerImageUrl": "url"}
 * </pre>
 * Numbers and flags may come as numbers, strings or booleans.
 */
public class NavigationSettingsTypeAdapter extends TypeAdapter<NavigationSettings> {

    private static final String TAG = NavigationSettingsTypeAdapter.class.getSimpleName();

    @Override
    public void write(JsonWriter out, NavigationSettings value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.beginObject()
                    .name("navigationType").value(value.getNavigationType())
                    .name("showUserInfo").value(value.isShowSideNavigationUserInfo() ? 1 : 0)
                    .name("headerImageUrl").value(value.getHeaderImageUrl())
                    .endObject();
        }
    }

    @Override
    public NavigationSettings read(JsonReader in) throws IOException {
        NavigationSettings navigationSettings = null;

        // A JSON null for the whole object gives null, not a settings object holding defaults.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
        } else {
            navigationSettings = new NavigationSettings();
            // Bottom tabs is the value kept when "navigationType" is absent or null.
            navigationSettings.setNavigationType(NavigationSettings.BOTTOM_TAB);
            in.beginObject();
            while (in.hasNext()) {
                String name = in.nextName();
                // nextNull must consume the null so the reader stays in step; the property then
                // keeps its earlier value.
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    continue;
                }
                switch (name) {
                    case "navigationType":
                        // Text that is not an integer falls back to BOTTOM_TAB: "1" gives 1, while
                        // "side", "1.0" or "true" (from a boolean) give BOTTOM_TAB.
                        navigationSettings.setNavigationType(NumberUtils.toInt(readString(in), NavigationSettings.BOTTOM_TAB));
                        break;
                    case "showUserInfo":
                        String showUserInfo = readString(in);
                        // Only "1" or "true" in any case count as true; a JSON number 1.0 reaches
                        // here as the text "1.0" and gives false.
                        navigationSettings.setShowUserInfo("1".equals(showUserInfo) || "true".equalsIgnoreCase(showUserInfo));
                        break;
                    case "headerImageUrl":
                        navigationSettings.setHeaderImageUrl(readString(in));
                        break;
                    default:
                        Log.w(TAG, "Unexpected navigation settings property: " + name);
                        // skipValue skips the whole value, nested objects included, so reading
                        // goes on with the next name.
                        in.skipValue();
                }
            }
            in.endObject();
        }

        return navigationSettings;
    }

    private static String readString(JsonReader in) throws IOException {
        // nextString throws on a boolean token, so booleans are turned into "true" or "false" here
        // first.
        if (in.peek() == JsonToken.BOOLEAN) {
            return String.valueOf(in.nextBoolean());
        }
        // numbers are read as their text
        return in.nextString().trim();
    }
}
