/*
 * Holds six Android color ints for a navigation area and builds them from a JSON config object.
 * fromJson either maps the object's "navigationTheme" member onto the fields through Gson or, when
 * that key is absent, returns a fixed default palette. The setters fill the default and can adjust
 * a theme afterwards.
 */
package com.solrafen.norranex.config.themes;

import android.graphics.Color;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class NavigationTheme {
    /**
     * Each field is a packed ARGB int as used by android.graphics.Color, and Gson matches these
     * exact field names to JSON keys.
     */
    private int backgroundColor;
    private int foregroundColor;
    private int selectBackgroundColor;
    private int selectForegroundColor;
    private int dividerColor;
    private int headerColor;

    /**
     * A missing key falls back to the default, but a present non-object value makes
     * getAsJsonObject throw. Keys left out of the nested object keep the int default 0, which is
     * fully transparent, not the default color.
     */
    public static NavigationTheme fromJson (JsonObject jsonObject, Gson gson) {
        final NavigationTheme res;
        if (!jsonObject.has("navigationTheme")) {
            res = makeDefaultNavigationTheme();
        } else {
            final JsonObject navigationThemeJson =
                    jsonObject.get("navigationTheme").getAsJsonObject();
            res = gson.fromJson(navigationThemeJson, NavigationTheme.class);
        }
        return res;
    }

    /**
     * Selected items invert the base pair: black on white instead of gray on black.
     */
    private static NavigationTheme makeDefaultNavigationTheme() {
        NavigationTheme res = new NavigationTheme();
        res.setBackgroundColor(Color.BLACK);
        res.setForegroundColor(Color.GRAY);
        res.setSelectBackgroundColor(Color.WHITE);
        res.setSelectForegroundColor(Color.BLACK);
        res.setDividerColor(Color.BLACK);
        res.setHeaderColor(Color.BLACK);
        return res;
    }
    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public int getSelectBackgroundColor() {
        return selectBackgroundColor;
    }

    public int getSelectForegroundColor() {
        return selectForegroundColor;
    }

    public int getDividerColor() {
        return dividerColor;
    }

    public int getHeaderColor() {
        return headerColor;
    }

    /**
     * No validation; any int is stored as a color.
     */
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public void setSelectBackgroundColor(int selectBackgroundColor) {
        this.selectBackgroundColor = selectBackgroundColor;
    }

    public void setSelectForegroundColor(int selectForegroundColor) {
        this.selectForegroundColor = selectForegroundColor;
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
    }

    public void setHeaderColor(int headerColor) {
        this.headerColor = headerColor;
    }
}
