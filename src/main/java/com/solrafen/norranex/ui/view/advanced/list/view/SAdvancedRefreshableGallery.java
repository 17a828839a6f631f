/*
 * Adds pull-to-refresh to gallery list views. A swipe layout inflated in the constructor wraps the
 * sub view, and opening it by swipe calls refresh. The refreshingFromSwipe flag is set on open and
 * cleared on close; it hides the progress bar during swipe-started loads. Loaded data closes the
 * swipe layout, which re-enables swiping. Swipes are denied while the first visible position is
 * above 0.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.database.DatasourceItem;

import java.util.List;

public abstract class SAdvancedRefreshableGallery extends SBaseListView
        implements SwipeLayout.SwipeDenier, SwipeLayout.SwipeListener {

    /**
     * This flag is true between onOpen and onClose, and showLoading reads it.
     */
    private boolean refreshingFromSwipe = false;

    private SSubViewRefreshDecorator subViewWrapper;

    public SAdvancedRefreshableGallery(Context context) {
        super(context);
        // The layout is inflated without a parent. The cast requires the layout's root to be an
        // SSubViewRefreshDecorator.
        subViewWrapper = (SSubViewRefreshDecorator) LayoutInflater.from(context).inflate(R.layout.gallery_swipe_layout, null);
        subViewWrapper.addSwipeListener(this);
        subViewWrapper.addSwipeDenier(this);
    }

    /**
     * Each call adds the given sub view to the one wrapper made in the constructor.
     */
    protected SSubViewRefreshDecorator getSubViewWrapper(SAdvancedListSubViewBase subView) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        subViewWrapper.setSubView(subView, lp);
        return subViewWrapper;
    }

    @Override
    public void onDataLoaded(List<DatasourceItem> newLoadedItems) {
        super.onDataLoaded(newLoadedItems);
        // Closing after the data arrives ends the swipe refresh; onClose then clears the flag and
        // re-enables swiping.
        subViewWrapper.close();
    }

    @Override
    public void showLoading() {
        // The progress bar is shown only for loads not started by a swipe. For example, after
        // onOpen the flag is true, so it is hidden.
        setProgressBarVisibility(!refreshingFromSwipe);
        super.showLoading();
    }

    @Override
    public void onStartOpen(SwipeLayout swipeLayout) {
        //do nothing
    }

    @Override
    public void onOpen(SwipeLayout swipeLayout) {
        // Swiping is disabled while the refresh runs, so a second pull cannot start another
        // refresh.
        swipeLayout.setSwipeEnabled(false);
        refreshingFromSwipe = true;
        refresh();
    }

    @Override
    public void onStartClose(SwipeLayout swipeLayout) {

    }

    @Override
    public void onClose(SwipeLayout swipeLayout) {
        swipeLayout.setSwipeEnabled(true);
        refreshingFromSwipe = false;
    }

    @Override
    public void onUpdate(SwipeLayout swipeLayout, int leftOffset, int topOffset) {
        //do nothing
    }

    @Override
    public void onHandRelease(SwipeLayout swipeLayout, float xvel, float yvel) {
        //do nothing
    }

    @Override
    public boolean shouldDenySwipe(MotionEvent ev) {
        // A swipe is denied when the list is scrolled. For example, a first visible position of 3
        // denies it, while 0 allows it.
        return subViewWrapper.getFirstVisiblePosition() > 0;
    }
}
