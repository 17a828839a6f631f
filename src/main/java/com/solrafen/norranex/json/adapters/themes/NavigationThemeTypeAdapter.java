/*
 * Reads a NavigationTheme from a JSON object whose keys name individual navigation colors. Each
 * known key's value is parsed through the shared Gson as an SColor, and its int form is stored on
 * the matching theme setter. Unknown keys are logged and skipped, so extra properties don't stop
 * parsing. A JSON null yields a null theme. Writing emits nothing, so this adapter is only useful
 * in the read direction.
 */
package com.solrafen.norranex.json.adapters.themes;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.config.themes.NavigationTheme;
import com.solrafen.norranex.config.themes.common.SColor;

import java.io.IOException;

public class NavigationThemeTypeAdapter extends TypeAdapter<NavigationTheme> {

    private static final String TAG = NavigationThemeTypeAdapter.class.getSimpleName();

    /**
     * Supplied by the caller so SColor values are parsed with whatever adapters that Gson instance
     * has registered.
     */
    private final Gson gson;

    public NavigationThemeTypeAdapter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public void write(JsonWriter out, NavigationTheme value) throws IOException {
        //empty method
    }

    @Override
    public NavigationTheme read(JsonReader in) throws IOException {

        NavigationTheme navigationTheme = null;

        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
        } else {
            // The theme is created before any key is read, so colors absent from the JSON keep
            // NavigationTheme's defaults.
            navigationTheme = new NavigationTheme();
            in.beginObject();
            while (in.hasNext()) {
                String name = in.nextName();
                switch (name) {
                    case "navMenuBgColor":
                        // gson.fromJson consumes exactly this property's value from the same
                        // reader, leaving it positioned at the next name.
                        SColor backgroundColor = gson.fromJson(in, SColor.class);
                        navigationTheme.setBackgroundColor(backgroundColor.getIntColor());
                        break;
                    case "navMenuFgColor":
                        SColor foregroundColor = gson.fromJson(in, SColor.class);
                        navigationTheme.setForegroundColor(foregroundColor.getIntColor());
                        break;
                    case "selItemBgColor":
                        SColor selectBackgroundColor = gson.fromJson(in, SColor.class);
                        navigationTheme.setSelectBackgroundColor(selectBackgroundColor.getIntColor());
                        break;
                    case "selItemFgColor":
                        SColor selectForegroundColor = gson.fromJson(in, SColor.class);
                        navigationTheme.setSelectForegroundColor(selectForegroundColor.getIntColor());
                        break;
                    case "dividerColor":
                        SColor dividerColor = gson.fromJson(in, SColor.class);
                        navigationTheme.setDividerColor(dividerColor.getIntColor());
                        break;
                    case "snheaderFgColor":
                        SColor headerColor = gson.fromJson(in, SColor.class);
                        navigationTheme.setHeaderColor(headerColor.getIntColor());
                        break;
                    // skipValue consumes the whole value, including nested objects or arrays, so
                    // the loop can continue with the next name.
                    default:
                        Log.w(TAG, "Unexpected theme property: " + name);
                        in.skipValue();
                }
            }
            // Must match the beginObject above; it consumes the closing brace so an enclosing
            // reader can go on.
            in.endObject();
        }

        return navigationTheme;
    }
}
