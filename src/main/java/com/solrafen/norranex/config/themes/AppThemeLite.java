/*
 * Holds the base colors shared by themes: background starts as Color.WHITE, while foreground and
 * nav bar stay 0 until a subclass such as AppTheme assigns them.
 */
package com.solrafen.norranex.config.themes;

import android.graphics.Color;

public class AppThemeLite {

    protected int backgroundColor = Color.WHITE;
    protected int foregroundColor;
    protected int navBarColor;

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public int getNavBarColor() {
        return navBarColor;
    }
}
