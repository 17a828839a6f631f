package com.solrafen.norranex.ui.applayouts;

import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * The app screen's root view (layout app_activity_layout): its toolbar and the content view of the forms.
 */
public interface RootViewHolder {

    View getRootView();

    Toolbar getToolbar();

    View getContentView();
}
