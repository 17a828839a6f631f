/*
 * Wraps the forms' root view in a layout with a bottom navigation bar below it, colored from the
 * DecorationLayoutProvider. addTabs turns the tab controls into menu items whose ids are their
 * positions and records each tab's control id in tabIds at the same index. Selecting an item or
 * calling setCurrentTab then reports that position and control id to the tab listener. Call clear
 * before adding a new set of tabs, since item ids restart at 0 while tabIds is appended to.
 */
package com.solrafen.norranex.ui.applayouts;

import android.support.design.widget.BottomNavigationView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.NavigationDivider;
import com.solrafen.norranex.ui.drawable.AsyncDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabs in a bar below the forms (navigationType 0). The bar holds five tabs at most: with more, the fifth
 * is the "More" tab (control "more-tab-button"), which lists the others.
 */
public class BottomNavigationLayout implements NavigationLayout, BottomNavigationView.OnNavigationItemSelectedListener {

    public static final String MORE_TAB_ID = "more-tab-button";
    private static final int MAX_TABS = 5;

    private final RootViewHolder holder;
    private final ViewGroup navigationLayout;
    private final BottomNavigationView bottomNavigationView;
    /**
     * Control ids in menu order; each index equals a menu item id and is the position passed to
     * the listener.
     */
    private final List<String> tabIds = new ArrayList<>();
    private OnTabChangeListener listener;

    public BottomNavigationLayout(RootViewHolder holder, DecorationLayoutProvider layoutProvider) {
        this.holder = holder;
        LayoutInflater inflater = LayoutInflater.from(holder.getRootView().getContext());
        navigationLayout = (ViewGroup) inflater.inflate(R.layout.navigation_bottom_app_layout, null);
        // Index 0 puts the forms above the bar, and zero height with weight 1 gives them all the
        // height the bar leaves.
        navigationLayout.addView(holder.getRootView(), 0,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        bottomNavigationView = (BottomNavigationView) navigationLayout.findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(this);
        bottomNavigationView.setItemTextColor(layoutProvider.getItemTextColor());
        bottomNavigationView.setItemIconTintList(layoutProvider.getItemIconTintList());
        bottomNavigationView.setBackgroundColor(layoutProvider.getNavigationBackgroundColor());
        holder.getContentView().setBackgroundColor(layoutProvider.getBackgroundColor());
    }

    @Override
    public View getView() {
        return navigationLayout;
    }

    @Override
    public void clear() {
        tabIds.clear();
        bottomNavigationView.getMenu().clear();
    }

    @Override
    public void addTabs(Iterable<Control> tabs) {
        List<Control> shownTabs = new ArrayList<>();
        for (Control tab : tabs) {
            // Dividers never become tabs, so positions count only real tabs.
            if (!(tab instanceof NavigationDivider)) {
                shownTabs.add(tab);
            }
        }
        Config config = NorranexApplication.getConfig();
        Control moreTab = config != null ? config.getControlById(MORE_TAB_ID) : null;
        // For example, 7 tabs with a More control configured keep the first 4 and add More as the
        // fifth. Without that control, the loop below keeps only the first 5.
        if (shownTabs.size() > MAX_TABS && moreTab != null) {
            shownTabs = new ArrayList<>(shownTabs.subList(0, MAX_TABS - 1));
            shownTabs.add(moreTab);
        }

        Menu menu = bottomNavigationView.getMenu();
        for (int idx = 0; idx < shownTabs.size() && idx < MAX_TABS; idx++) {
            Control tab = shownTabs.get(idx);
            // The item id and order both equal the index, which onNavigationItemSelected reads
            // back as the position.
            MenuItem item = menu.add(Menu.NONE, idx, idx, tab.getName());
            item.setIcon(new AsyncDrawable(tab.getImageUrl(), navigationLayout.getResources()));
            tabIds.add(tab.getControlId());
        }
        // Makes the items an exclusive checkable group, so only one tab shows as selected.
        menu.setGroupCheckable(Menu.NONE, true, true);
    }

    @Override
    public void setCurrentTab(int position) {
        // Positions past the added tabs are ignored without notifying the listener.
        if (position < tabIds.size()) {
            bottomNavigationView.getMenu().getItem(position).setChecked(true);
            notifyTabChanged(position);
        }
    }

    @Override
    public void setTabListener(OnTabChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return notifyTabChanged(item.getItemId());
    }

    private boolean notifyTabChanged(int position) {
        boolean result = false;
        // With no listener, or with an id outside the tabs, nothing is reported, and returning
        // false leaves the item unselected.
        if (listener != null && position >= 0 && position < tabIds.size()) {
            listener.changeTab(position, tabIds.get(position));
            result = true;
        }
        return result;
    }

    @Override
    public boolean optionsItemSelected(MenuItem item) {
        // The layout never handles these, so the caller's own handling applies.
        return false;
    }

    @Override
    public boolean backButtonPressed() {
        return false;
    }

    @Override
    public int getContainerId() {
        // The forms are placed in the holder's content view.
        return holder.getContentView().getId();
    }
}
