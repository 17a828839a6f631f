/*
 * Wraps the app's root view in an inflated drawer layout whose side panel lists tabs built from
 * Control objects, with colours, fonts and backgrounds taken from a DecorationLayoutProvider.
 * addTabs gives each tab a menu item id from 1000 upward and records its control id. Item
 * selection and setCurrentTab turn that id back into a tab index and control id for the
 * OnTabChangeListener. The header shows user name, email and an account switcher that closes the
 * drawer and calls the OnUserChangeListener. applyActionBarNavigation must run before any method
 * that uses drawerLayout or hamburger, which stay null until then.
 */
package com.solrafen.norranex.ui.applayouts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.internal.NavigationMenuView;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.NavigationDivider;
import com.solrafen.norranex.ui.activities.settings.SettingsActivity;
import com.solrafen.norranex.ui.drawable.AsyncDrawable;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;

import java.util.HashMap;
import java.util.Map;

public class SideNavigationLayout implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, NavigationLayout {

    /**
     * Supplies the root view that gets wrapped and the content view that gets the background
     * colour and provides the container id.
     */
    private final RootViewHolder holder;
    private final ViewGroup navigationLayout;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private final View navigationHeader;
    private final TextView userName;
    private final TextView userEmail;
    private final ImageView accountSwitcher;
    private ActionBarDrawerToggle hamburger;
    private OnTabChangeListener listener;
    /**
     * Holds one entry per non-divider tab, keyed 1000, 1001 and so on; ids missing here are not
     * reported as tab changes.
     */
    private Map<Integer, String> itemIdToControlIdMap = new HashMap<>();
    private OnUserChangeListener userChangeListener;

    public SideNavigationLayout(RootViewHolder holder, DecorationLayoutProvider layoutProvider) {
        this.holder = holder;
        LayoutInflater realInflater = LayoutInflater.from(holder.getRootView().getContext());
        navigationLayout = (ViewGroup) realInflater.inflate(R.layout.navigation_side_app_layout, null);
        // The root view is inserted at index 0, ahead of the inflated navigation panel; the same
        // layout is later cast to DrawerLayout.
        navigationLayout.addView(holder.getRootView(), 0);
        navigationView = (NavigationView) navigationLayout.findViewById(R.id.navigation);
        navigationView.setNavigationItemSelectedListener(this);
        navigationHeader = navigationView.getHeaderView(0);
        userName = (TextView) navigationHeader.findViewById(R.id.user_name);
        userEmail = (TextView) navigationHeader.findViewById(R.id.user_email);
        userName.setTextColor(layoutProvider.getHeaderColor());
        userEmail.setTextColor(layoutProvider.getHeaderColor());
        userName.setTypeface(layoutProvider.getHeaderFont());
        userEmail.setTypeface(layoutProvider.getHeaderFont());

        accountSwitcher = (ImageView) navigationHeader.findViewById(R.id.account_switcher);
        accountSwitcher.setOnClickListener(this);
        accountSwitcher.setColorFilter(layoutProvider.getHeaderColor(), PorterDuff.Mode.SRC_IN);

        // This is the design library's internal RecyclerView for the menu, looked up by its
        // library id so the divider decoration can recolour separator rows.
        final NavigationMenuView navigationMenuView = (NavigationMenuView) navigationView.findViewById(android.support.design.R.id.design_navigation_view);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(layoutProvider.getDividerColor());
        navigationMenuView.addItemDecoration(dividerItemDecoration);
        View appContent = holder.getContentView();
        appContent.setBackgroundColor(layoutProvider.getBackgroundColor());
        navigationView.setItemTextColor(layoutProvider.getItemTextColor());
        navigationView.setItemIconTintList(layoutProvider.getItemIconTintList());
        navigationView.setItemBackground(layoutProvider.getItemBackground());
        navigationView.setBackgroundColor(layoutProvider.getNavigationBackgroundColor());

    }

    @Override
    public View getView() {
        return navigationLayout;
    }

    @Override
    public void clear() {
        // Removes tab items by their recorded ids before the map is emptied, because the ids are
        // lost once it is cleared.
        for (Integer itemId : itemIdToControlIdMap.keySet()) {
            navigationView.getMenu().removeItem(itemId);
        }
        itemIdToControlIdMap.clear();
        // Then removes whatever remains in group 100, the group addTabs uses for tabs before the
        // first divider.
        navigationView.getMenu().removeGroup(100);
    }

    @Override
    public void setCurrentTab(int position) {
        // Example: position 2 becomes item id 1002, which reaches the listener as tab index 2 only
        // if that id is mapped; the check mark then goes to the menu item at that position.
        notifyTabChanged(position + 1000);
        navigationView.getMenu().getItem(position).setChecked(true);
    }

    protected void applyActionBarNavigation(final AppCompatActivity activity) {
        drawerLayout = (DrawerLayout) navigationLayout;
        // Zero string ids are passed for the open and close descriptions; opening the drawer also
        // hides the soft keyboard of whatever view has focus.
        hamburger = new ActionBarDrawerToggle(activity, drawerLayout, 0, 0) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                View focusedView = activity.getCurrentFocus();
                if (focusedView != null) {
                    Utils.hideKeyboard(activity, focusedView);
                }
            }
        };

        hamburger.setDrawerIndicatorEnabled(true);
        drawerLayout.setDrawerListener(hamburger);
        // syncState is posted to the view's queue instead of being called directly, so the
        // indicator is synced on a later pass rather than during this setup call.
        navigationLayout.post(new Runnable() {
            @Override
            public void run() {
                hamburger.syncState();
            }
        });
        activity.getSupportActionBar().setHomeButtonEnabled(true);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean optionsItemSelected(MenuItem item) {
        // Returns true when the toggle consumed the item, such as the home button opening or
        // closing the drawer.
        return hamburger.onOptionsItemSelected(item);
    }

    @Override
    public boolean backButtonPressed() {
        // True means the back press was used up closing an open drawer; false lets the caller
        // handle it.
        return closeDrawer();
    }

    private boolean closeDrawer() {
        boolean v = false;
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
            v = true;
        }
        return v;
    }

    @Override
    public void setTabListener(OnTabChangeListener listener) {
        this.listener = listener;
    }

    public void setUserChangeListener(OnUserChangeListener userChangeListener) {
        this.userChangeListener = userChangeListener;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // The drawer closes on every selection, including settings and ids with no mapped control.
        drawerLayout.closeDrawers();
        boolean result;
        final int itemId = menuItem.getItemId();
        if (itemId == R.id.menu_settings) {
            openSettings();
            result = true;
        } else {
            // False for unmapped ids or when no tab listener is set, so the item is not shown as
            // selected.
            result = notifyTabChanged(itemId);
        }
        return result;
    }

    protected void addSettingsTab(AppCompatActivity activity) {
        final Menu menu = navigationView.getMenu();
        // The additional menu is inflated into the same menu as the tabs; the settings item gets
        // the theme's global font only if it exists.
        activity.getMenuInflater().inflate(R.menu.navigation_additional_menu, menu);
        MenuItem item = menu.findItem(R.id.menu_settings);
        if (item != null) {
            applyFontToMenuItem(item, NorranexApplication.getAppTheme().getGlobalFont());
        }
    }

    private void openSettings() {
        Context context = navigationView.getContext();
        Intent settings = new Intent(context, SettingsActivity.class);
        context.startActivity(settings);
    }

    private boolean notifyTabChanged(final int itemId) {
        String controlId = itemIdToControlIdMap.get(itemId);
        boolean result = false;
        // Both a mapped control id and a listener are required; otherwise nothing is reported.
        if (controlId != null && listener != null) {
            // tab menu item ids start at 1000
            int tabIndex = itemId - 1000;
            listener.changeTab(tabIndex, controlId);
            result = true;
        }
        return result;
    }

    @Override
    public void addTabs(Iterable<Control> tabs) {
        // Item ids and order advance only for real tabs, while groupId steps by 100 at each
        // divider. Example: tabs A, divider, B give A id 1000 in group 100 at order 0, and B id
        // 1001 in group 200 at order 1.
        int newItemId = 1000;
        int groupId = 100;
        int idx = 0;
        final Menu menu = navigationView.getMenu();
        for (Control tab : tabs) {
            if (tab instanceof NavigationDivider) {
                // Marks the finished group checkable but not exclusive before moving to the next
                // group.
                menu.setGroupCheckable(groupId, true, false);
                groupId = groupId + 100;
            } else {
                MenuItem menuItem = menu.add(groupId, newItemId, idx, tab.getName());
                applyFontToMenuItem(menuItem, tab.getCustomFontName());
                Drawable icon = new AsyncDrawable(tab.getImageUrl(), navigationView.getContext().getResources());
                menuItem.setIcon(icon);
                // The map entry ties this item id back to the tab's control id for
                // notifyTabChanged.
                itemIdToControlIdMap.put(newItemId, tab.getControlId());
                ++newItemId;
                ++idx;
                menuItem.setCheckable(true);
            }
        }
        // Closes the last group, which has no divider after it.
        menu.setGroupCheckable(groupId, true, false);
    }

    @Override
    public int getContainerId() {
        // Returns the id of the holder's content view, the same view that received the provider's
        // background colour.
        return holder.getContentView().getId();
    }

    private void applyFontToMenuItem(MenuItem menuItem, String fontName) {
        // The span covers the whole title, from 0 to its length, so the named font applies to
        // every character.
        SpannableString spannableTitle = new SpannableString(menuItem.getTitle());
        STypefaceSpan typefaceSpan = new STypefaceSpan(fontName);
        spannableTitle.setSpan(typefaceSpan, 0, spannableTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        menuItem.setTitle(spannableTitle);
    }

    public void setUserName(String name) {
        userName.setText(name);
    }

    public void setUserEmail(String email) {
        userEmail.setText(email);
    }

    public void setShowUserInfo(boolean isShow) {
        // GONE rather than INVISIBLE, so hidden header lines take no space.
        userName.setVisibility(isShow ? View.VISIBLE : View.GONE);
        userEmail.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    public void setUserStatus(boolean isUserLoggedIn) {
        // A logged-in user sees the logout icon; otherwise the login icon is shown.
        accountSwitcher.setImageResource(isUserLoggedIn ? R.drawable.ic_logout_48dp : R.drawable.ic_login_48dp);
    }

    public void setShowLoginButton(boolean isShow) {
        accountSwitcher.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    public void setHeaderImage(Drawable image) {
        // Guards against a missing header view before setting its background.
        if (navigationHeader != null) {
            ViewUtils.setBackgroundDrawable(navigationHeader, image);
        }
    }

    public void setHamburgerEnabled(boolean enable) {
        hamburger.setDrawerIndicatorEnabled(enable);
    }

    @Override
    public void onClick(View v) {
        // Only the account switcher registers this class as its click listener; clicks do nothing
        // while no user change listener is set.
        switch (v.getId()) {
            case R.id.account_switcher:
                if (userChangeListener != null) {
                    closeDrawer();
                    userChangeListener.onUserChange();
                }
                break;
        }
    }

    /**
     * Called when the account switcher is clicked, after the drawer has been closed.
     */
    public interface OnUserChangeListener {
        void onUserChange();
    }


    /**
     * Recolours the menu's separator rows on every draw pass instead of adding separate divider
     * drawing.
     */
    private class DividerItemDecoration extends RecyclerView.ItemDecoration {
        final int dividerColor;

        public DividerItemDecoration(int dividerColor) {
            this.dividerColor = dividerColor;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(c, parent, state);

            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            Drawable drawable = new ColorDrawable(dividerColor);
            // Only the currently attached children are visited, so rows that scroll in later are
            // coloured on a later draw.
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                int viewType = layoutManager.getItemViewType(child);

                // 2 is the navigation menu's separator view type
                if (2 == viewType) {
                    // The first child of a separator row is the view whose background gets the
                    // colour; rows without children are skipped.
                    if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() >= 1) {
                        View dividerView = ((ViewGroup) child).getChildAt(0);
                        // Each divider gets its own drawable made from the shared constant state,
                        // rather than one Drawable attached to several views.
                        ViewUtils.setBackgroundDrawable(dividerView, drawable.getConstantState().newDrawable());
                    }
                }
            }
        }
    }
}
