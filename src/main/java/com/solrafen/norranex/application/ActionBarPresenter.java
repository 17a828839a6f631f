/*
 * Contract for styling and driving an activity's action bar: applying a theme, setting the title,
 * up navigation, the menu resource, configuring the menu from the app module, config and form
 * manager, and handling item clicks. The nested ActionBarWrapper lists the operations an action
 * bar implementation must offer for this.
 */
package com.solrafen.norranex.application;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.ui.view.FormManager;

public interface ActionBarPresenter {

    void applyStyle(Activity activity, AppTheme theme);

    void setTitle(Activity activity, String title);

    void setDisplayHomeAsUpEnabled(Activity activity, boolean displayHomeAsUpEnabled);

    int getMenu();

    boolean processMenuItemClick(Activity activity, MenuItem item);

    void applyNavigation(Activity activity, boolean big);

    void configureMenu(Activity activity, Menu menu, NorranexAppModule appModule, Config config,
                       FormManager formManager, int menuRefreshId);

    interface ActionBarWrapper {

        void setTypeface(Typeface typeface);

        void show();

        void setDisplayHomeAsUpEnabled(boolean displayHomeAsUpEnabled);

        void setBackground(Drawable drawable);

        void setTitle(String title);
    }
}
