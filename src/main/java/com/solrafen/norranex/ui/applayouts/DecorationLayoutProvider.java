package com.solrafen.norranex.ui.applayouts;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.config.themes.NavigationTheme;
import com.solrafen.norranex.utils.StylingUtils;

/**
 * Colours and font of the navigation, from the app theme (its navigation theme).
 */
public class DecorationLayoutProvider {

    private static final int[][] CHECKED_STATES = new int[][]{
            new int[]{android.R.attr.state_checked},
            new int[]{}
    };

    private final AppTheme appTheme;
    private final NavigationTheme navigationTheme;

    public DecorationLayoutProvider(AppTheme appTheme) {
        this.appTheme = appTheme;
        this.navigationTheme = appTheme.getNavigationTheme();
    }

    public int getHeaderColor() {
        return navigationTheme.getHeaderColor();
    }

    public Typeface getHeaderFont() {
        return StylingUtils.getTypeFaceOneOf(appTheme.getGlobalFont());
    }

    public int getDividerColor() {
        return navigationTheme.getDividerColor();
    }

    /**
     * @return the background of the forms
     */
    public int getBackgroundColor() {
        return appTheme.getBackgroundColor();
    }

    public int getNavigationBackgroundColor() {
        return navigationTheme.getBackgroundColor();
    }

    /**
     * @return the selected tab in the select foreground colour, the others in the foreground colour
     */
    public ColorStateList getItemTextColor() {
        return new ColorStateList(CHECKED_STATES,
                new int[]{navigationTheme.getSelectForegroundColor(), navigationTheme.getForegroundColor()});
    }

    public ColorStateList getItemIconTintList() {
        return getItemTextColor();
    }

    /**
     * @return the select background colour behind the selected tab
     */
    public Drawable getItemBackground() {
        StateListDrawable background = new StateListDrawable();
        background.addState(CHECKED_STATES[0], new ColorDrawable(navigationTheme.getSelectBackgroundColor()));
        background.addState(CHECKED_STATES[1], new ColorDrawable(navigationTheme.getBackgroundColor()));
        return background;
    }
}
