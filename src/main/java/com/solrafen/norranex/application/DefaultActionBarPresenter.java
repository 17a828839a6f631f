/*
 * Drives the support action bar of an AppCompatActivity. applyStyle paints the bar in the theme's
 * navigation bar colour and keeps the theme font, which later titles get as a span over their
 * whole text. Each call wraps the activity's bar anew and does nothing for an activity that has
 * none. getMenu and processMenuItemClick supply and handle the Settings item. configureMenu
 * decides whether that item shows, from the config's navigation type and the FormManager's current
 * tab and form.
 */
package com.solrafen.norranex.application;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.NavigationSettings;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.NavigationDivider;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.ui.activities.settings.SettingsActivity;
import com.solrafen.norranex.ui.applayouts.STypefaceSpan;
import com.solrafen.norranex.ui.view.FormManager;
import com.solrafen.norranex.utils.StylingUtils;

/**
 * The action bar (the support action bar of an AppCompatActivity): the theme's colour and font, the title,
 * the up button and the Settings item that bottom tab navigation shows on the first form of the first tab.
 */
public class DefaultActionBarPresenter implements ActionBarPresenter {

    /**
     * Shared by every activity this presenter serves: applyStyle sets it, and wrap hands it to
     * each new wrapper, so a title set before the first applyStyle gets no custom font.
     */
    private Typeface titleTypeface;

    @Override
    public void applyStyle(Activity activity, AppTheme theme) {
        ActionBarWrapper actionBar = wrap(activity);
        if (actionBar != null) {
            actionBar.setBackground(new ColorDrawable(theme.getNavBarColor()));
            titleTypeface = StylingUtils.getTypeFaceOneOf(theme.getGlobalFont());
            // setTypeface restyles the title already on the bar, so a title set before styling
            // picks up the font at once.
            actionBar.setTypeface(titleTypeface);
            actionBar.show();
        }
    }

    @Override
    public void setTitle(Activity activity, String title) {
        ActionBarWrapper actionBar = wrap(activity);
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public void setDisplayHomeAsUpEnabled(Activity activity, boolean displayHomeAsUpEnabled) {
        ActionBarWrapper actionBar = wrap(activity);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(displayHomeAsUpEnabled);
        }
    }

    @Override
    public int getMenu() {
        return R.menu.navigation_additional_menu;
    }

    @Override
    public boolean processMenuItemClick(Activity activity, MenuItem item) {
        boolean processed = false;
        // Only the Settings item is handled; any other item returns false so the caller can
        // process it.
        if (item.getItemId() == R.id.menu_settings) {
            activity.startActivity(new Intent(activity, SettingsActivity.class));
            processed = true;
        }
        return processed;
    }

    /**
     * @param big true shows the navigation (up) button of the action bar
     */
    @Override
    public void applyNavigation(Activity activity, boolean big) {
        setDisplayHomeAsUpEnabled(activity, big);
    }

    /**
     * Shows or hides the menu item menuRefreshId (the Settings item of getMenu()): shown with bottom tab
     * navigation on the first form of the first tab, when the config asks for it.
     */
    @Override
    public void configureMenu(Activity activity, Menu menu, NorranexAppModule appModule, Config config,
                              FormManager formManager, int menuRefreshId) {
        MenuItem item = menu.findItem(menuRefreshId);
        if (item != null) {
            boolean visible = false;
            // The item is visible only with all of these: a loaded config, its
            // show-settings-on-first-tab flag, bottom tab navigation, a current tab equal to the
            // first non-divider tab, and the first form of that tab. Anything else hides the item.
            if (config != null && config.isShowSettingsButtonOnFirstTab()
                    && config.getCanvasSettings().getNavigationSettings().getNavigationType() == NavigationSettings.BOTTOM_TAB) {
                String currentTab = formManager.getCurrentTab();
                String firstTab = getFirstTabId(config);
                // When there are no tabs, or only dividers, firstTab is null and never equals the
                // current tab.
                visible = currentTab != null && currentTab.equals(firstTab) && formManager.isFirstFormForTab(currentTab);
            }
            item.setVisible(visible);
        }
    }

    /**
     * Returns the control id of the first tab that is not a NavigationDivider, or null when there
     * is none.
     */
    private static String getFirstTabId(Config config) {
        for (Control tab : config.getTabs()) {
            if (!(tab instanceof NavigationDivider)) {
                return tab.getControlId();
            }
        }
        return null;
    }

    private ActionBarWrapper wrap(Activity activity) {
        // Null for an activity that is not an AppCompatActivity or has no support action bar,
        // which makes the styling, title and up-button calls do nothing for it.
        ActionBar actionBar = activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
        return actionBar != null ? new SupportActionBarWrapper(actionBar, titleTypeface) : null;
    }

    private static class SupportActionBarWrapper implements ActionBarWrapper {
        private final ActionBar actionBar;
        private Typeface typeface;

        SupportActionBarWrapper(ActionBar actionBar, Typeface typeface) {
            this.actionBar = actionBar;
            this.typeface = typeface;
        }

        @Override
        public void setTypeface(Typeface typeface) {
            this.typeface = typeface;
            CharSequence title = actionBar.getTitle();
            if (title != null) {
                setTitle(title.toString());
            }
        }

        @Override
        public void show() {
            actionBar.show();
        }

        @Override
        public void setDisplayHomeAsUpEnabled(boolean displayHomeAsUpEnabled) {
            // The same flag makes the home button clickable and shows the up indicator.
            actionBar.setHomeButtonEnabled(displayHomeAsUpEnabled);
            actionBar.setDisplayHomeAsUpEnabled(displayHomeAsUpEnabled);
        }

        @Override
        public void setBackground(Drawable drawable) {
            actionBar.setBackgroundDrawable(drawable);
        }

        @Override
        public void setTitle(String title) {
            // With a typeface, the title becomes a SpannableString with one STypefaceSpan over all
            // of it; a 7-character title gets the span over 0 to 7. A null title, or no typeface,
            // sets the plain text.
            if (title != null && typeface != null) {
                SpannableString styledTitle = new SpannableString(title);
                styledTitle.setSpan(new STypefaceSpan(typeface), 0, styledTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                actionBar.setTitle(styledTitle);
            } else {
                actionBar.setTitle(title);
            }
        }
    }
}
