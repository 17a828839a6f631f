/*
 * Finds the toolbar and the forms' content view in the given root once, in the constructor, and
 * then returns the same three views each time; the root must already be inflated when it is passed
 * in.
 */
package com.solrafen.norranex.ui.applayouts;

import android.support.v7.widget.Toolbar;
import android.view.View;

import com.norranex_corp.time_reporting.R;

public class RootViewHolderImpl implements RootViewHolder {

    private final View rootView;
    private final Toolbar toolbar;
    private final View contentView;

    /**
     * @param rootView an inflated app_activity_layout
     */
    public RootViewHolderImpl(View rootView) {
        this.rootView = rootView;
        this.toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // The content view is looked up by the platform id android.R.id.tabcontent, not by an app
        // id, and it is null if the root has no such view.
        this.contentView = rootView.findViewById(android.R.id.tabcontent);
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public View getContentView() {
        return contentView;
    }
}
