/*
 * Reads the app's colors, fonts and per-control themes from the configuration JSON into fields,
 * and also sets the background, foreground and nav bar colors inherited from AppThemeLite.
 * parseFromJson must run before the getters are used; until then the colors hold their defaults
 * and the theme fields and the input theme map are null. The theme, viewTheme, searchBarTheme,
 * navBarTheme and tableTheme objects and their color entries are read without checks. The
 * globalFont, inputTheme, backgroundLabelTheme and textLabelTheme entries and the top-level icon
 * are optional.
 */
package com.solrafen.norranex.config.themes;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;

import java.util.HashMap;
import java.util.Map;

public class AppTheme extends AppThemeLite {

    private String logoIcon = "";
    private int listTextColor;
    private int listBackgroundColor;
    private int listAltBackgroundColor;
    private int listHeaderColor;
    private int searchBackgroundColor;
    private ButtonTheme buttonTheme;
    private NavigationTheme navigationTheme;
    private Map<String, InputTheme> inputThemes;
    private BackgroundLabelTheme backgroundLabelTheme;
    private TextLabelTheme textLabelTheme;
    private String globalFont;

    public void parseFromJson(JsonObject jsonConfig, Config config, Gson configGson) {
        JsonObject themeJSObj = jsonConfig.get("theme").getAsJsonObject();

        JsonObject viewTheme = themeJSObj.get("viewTheme").getAsJsonObject();

        // An absent globalFont key falls back to Verdana.
        final JsonElement globalFontJson = themeJSObj.get("globalFont");
        if (globalFontJson != null) {
            globalFont = globalFontJson.getAsString();
        } else {
            globalFont = "Verdana";
        }

        JsonObject backgroundColorJson = viewTheme.get("backgroundColor").getAsJsonObject();
        backgroundColor = Config.jsonToColor(backgroundColorJson);

        JsonObject searchBarTheme = themeJSObj.get("searchBarTheme").getAsJsonObject();
        searchBackgroundColor = Config.jsonToColor(searchBarTheme.get("tintColor").getAsJsonObject());

        JsonObject navBarTheme = themeJSObj.get("navBarTheme").getAsJsonObject();
        navBarColor = Config.jsonToColor(navBarTheme.get("tintColor").getAsJsonObject());

        JsonObject tableTheme = themeJSObj.get("tableTheme").getAsJsonObject();
        // foregroundColor comes from the table's section text color. In the cell theme, textColor
        // feeds listHeaderColor and detailTextColor feeds listTextColor.
        foregroundColor = Config.jsonToColor(tableTheme.get("sectionTextColor").getAsJsonObject());
        JsonObject cellTheme = tableTheme.get("cellTheme").getAsJsonObject();
        listBackgroundColor = Config.jsonToColor(cellTheme.get("backgroundColor").getAsJsonObject());
        listAltBackgroundColor = Config.jsonToColor(cellTheme.get("altBackgroundColor").getAsJsonObject());
        listHeaderColor = Config.jsonToColor(cellTheme.get("textColor").getAsJsonObject());
        listTextColor = Config.jsonToColor(cellTheme.get("detailTextColor").getAsJsonObject());

        // buttonTheme stays null when the theme has no buttonTheme object.
        buttonTheme = ButtonTheme.parseFromJson(themeJSObj, config);

        navigationTheme = NavigationTheme.fromJson(themeJSObj, configGson);

        // The built-in default is stored first under defaultInputTheme, so a parsed theme with
        // that name replaces it; among parsed themes that share a name, the last one wins.
        inputThemes = new HashMap<>();
        inputThemes.put("defaultInputTheme", InputTheme.getDefaultInputTheme());

        if (themeJSObj.has("inputTheme")) {
            for (JsonElement jsonTheme : themeJSObj.get("inputTheme").getAsJsonArray()) {
                InputTheme theme = configGson.fromJson(jsonTheme.getAsJsonObject(), InputTheme.class);
                inputThemes.put(theme.getName(), theme);
            }
        }

        if (themeJSObj.has("backgroundLabelTheme")) {
            JsonObject backgroundLabelThemeObj = themeJSObj.getAsJsonObject("backgroundLabelTheme");
            backgroundLabelTheme = configGson.fromJson(backgroundLabelThemeObj, BackgroundLabelTheme.class);
        }

        if (themeJSObj.has("textLabelTheme")) {
            JsonObject textLabelThemeObj = themeJSObj.getAsJsonObject("textLabelTheme");
            textLabelTheme = configGson.fromJson(textLabelThemeObj, TextLabelTheme.class);
            // Registers the label theme's font name with the config.
            config.addFont(textLabelTheme.getFontName());
        }

        // Read from the top-level config rather than the theme object; without it logoIcon stays
        // an empty string.
        final JsonElement logoIconEl = jsonConfig.get("icon");
        if (logoIconEl != null) {
            logoIcon = logoIconEl.getAsString();
        }
    }

    public String getGlobalFont() {
        return globalFont;
    }

    public int getListBackgroundColor() {
        return listBackgroundColor;
    }

    public int getListAltBackgroundColor() {
        return listAltBackgroundColor;
    }

    public int getListHeaderColor() {
        return listHeaderColor;
    }

    public int getListTextColor() {
        return listTextColor;
    }

    public int getSearchBackgroundColor() {
        return searchBackgroundColor;
    }

    public ButtonTheme getButtonTheme() {
        return buttonTheme;
    }

    /**
     * Returns null for an unknown name; callers that want the fallback pass defaultInputTheme.
     */
    public InputTheme getInputThemeByName(String themeName) {
        InputTheme theme = inputThemes.get(themeName);
        return theme;
    }

    public NavigationTheme getNavigationTheme() {
        return navigationTheme;
    }

    public BackgroundLabelTheme getBackgroundLabelTheme() {
        return backgroundLabelTheme;
    }

    public TextLabelTheme getTextLabelTheme() {
        return textLabelTheme;
    }
}
