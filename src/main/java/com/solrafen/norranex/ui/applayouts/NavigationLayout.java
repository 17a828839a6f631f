package com.solrafen.norranex.ui.applayouts;

import android.view.MenuItem;
import android.view.View;

import com.solrafen.norranex.config.controls.Control;

/**
 * The frame of the app screen: the tabs of the config around the content view of the forms.
 */
public interface NavigationLayout {

    View getView();

    /**
     * Removes the tabs.
     */
    void clear();

    void addTabs(Iterable<Control> tabs);

    /**
     * Selects the tab at the position (dividers not counted) and tells the tab listener.
     */
    void setCurrentTab(int position);

    void setTabListener(OnTabChangeListener listener);

    /**
     * @return true when the layout handled the action bar item
     */
    boolean optionsItemSelected(MenuItem item);

    /**
     * @return true when the layout handled Back
     */
    boolean backButtonPressed();

    /**
     * @return the id of the view that shows the forms
     */
    int getContainerId();
}
