/*
 * Lists the config's tabs past the bottom bar's first four and opens the one the user taps.
 * createView reads the tab list once, drops NavigationDivider entries, and gives the rest, from
 * the fifth tab on, to TabsAdapter; the list is not refreshed later. A tap looks up the tab at
 * that row and hands its control id to a new TabChanger. The SView methods only store the id,
 * frame and value, or set visibility and enabled state; the listener is ignored.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.MoreTabControl;
import com.solrafen.norranex.config.controls.NavigationDivider;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.ui.drawable.AsyncDrawable;
import com.solrafen.norranex.ui.listeners.TabChanger;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.List;

/**
 * The "More" tab: the list of the tabs that do not fit into the bottom tab bar. The bar holds five
 * places; with more tabs it shows the first four and the "More" tab, so this list starts with the
 * fifth tab. Choosing a tab opens it from here.
 */
public class SMoreTabView extends ListView implements AdapterView.OnItemClickListener, SView<SValue> {

    /**
     * Zero-based index of the first tab listed here, which is the fifth tab.
     */
    private static final int FIRST_MORE_TAB = 4;

    private String controlId;
    private NorranexFrame frame;
    private SValue value;

    public SMoreTabView(Context context) {
        super(context);
        // The list is its own item click listener, so taps reach onItemClick.
        setOnItemClickListener(this);
    }

    public static SView createView(Context context, MoreTabControl control) {
        SMoreTabView view = new SMoreTabView(context);
        view.setControlId(control.getControlId());
        view.setFrame(control.getFrame());
        view.setAdapter(new TabsAdapter(context, getMoreTabs()));
        return view;
    }

    /**
     * Dividers are dropped before counting. With five tabs or fewer all of them fit in the bar and
     * the list is empty; with seven tabs it holds indexes 4 to 6. A missing config or tab list
     * also gives an empty list.
     */
    private static List<Control> getMoreTabs() {
        List<Control> result = new ArrayList<>();
        Config config = NorranexApplication.getConfig();
        if (config != null && config.getTabs() != null) {
            List<Control> tabs = new ArrayList<>();
            for (Control tab : config.getTabs()) {
                if (!(tab instanceof NavigationDivider)) {
                    tabs.add(tab);
                }
            }
            // The bar shows a More tab only when there are more than five tabs; exactly five fill
            // the bar.
            if (tabs.size() > FIRST_MORE_TAB + 1) {
                result.addAll(tabs.subList(FIRST_MORE_TAB, tabs.size()));
            }
        }
        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Control tab = (Control) getAdapter().getItem(position);
        // Switches tabs by control id alone.
        new TabChanger().changeTab(tab.getControlId(), null);
    }

    @Override
    public NorranexFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(NorranexFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        this.value = value;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    /**
     * A row for each tab: its icon and name, on the theme's list colors.
     */
    private static class TabsAdapter extends ArrayAdapter<Control> {

        TabsAdapter(Context context, List<Control> tabs) {
            // The resource id 0 is never inflated, since getView builds each row itself.
            super(context, 0, tabs);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Control tab = getItem(position);
            Context context = getContext();
            // A recycled row is reused only when it is a TextView; every property is set again,
            // because a reused row still holds the previous tab's settings.
            TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
            // Padding is twice the icon margin and is also used as the gap between icon and text.
            int padding = context.getResources().getDimensionPixelSize(R.dimen.icon_margin) * 2;
            row.setPadding(padding, padding, padding, padding);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setCompoundDrawablePadding(padding);
            row.setMinimumHeight(context.getResources().getDimensionPixelSize(R.dimen.input_icon_size));
            row.setText(tab.getName());
            row.setTypeface(StylingUtils.getAppTypeFace());

            Config config = NorranexApplication.getConfig();
            if (config != null) {
                // Text size is the config's initial text size times its scale; 14 at scale 1.5
                // gives 21 px.
                row.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (config.getInitTextSize() * config.getScale()));
            }
            AppTheme appTheme = NorranexApplication.getAppTheme();
            if (appTheme != null) {
                row.setTextColor(appTheme.getListTextColor());
                // Even positions (0, 2, …) use the list background and odd ones the alternate,
                // giving striped rows.
                ViewUtils.setBackgroundDrawable(row, new ColorDrawable(position % 2 == 0
                        ? appTheme.getListBackgroundColor() : appTheme.getListAltBackgroundColor()));
            }

            int iconSize = context.getResources().getDimensionPixelSize(R.dimen.icon_size);
            // The icon is an AsyncDrawable built from the tab's image URL. Its bounds must be set,
            // because setCompoundDrawables uses them as given.
            Drawable icon = new AsyncDrawable(tab.getImageUrl(), context.getResources());
            icon.setBounds(0, 0, iconSize, iconSize);
            row.setCompoundDrawables(icon, null, null, null);
            return row;
        }
    }
}
