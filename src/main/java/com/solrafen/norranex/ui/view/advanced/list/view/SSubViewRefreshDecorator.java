/*
 * A swipe layout that also acts as a list sub view by forwarding each IAdvancedListSubView call to
 * the SAdvancedListSubViewBase set through setSubView. Until a sub view is set, calls do nothing
 * and queries return false, null or 0. This lets SAdvancedRefreshableGallery hand the wrapper to
 * code that expects a sub view.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SSubViewRefreshDecorator extends SwipeLayout implements IAdvancedListSubView {
    private SAdvancedListSubViewBase subView;

    public SSubViewRefreshDecorator(Context context) {
        super(context);
    }

    public SSubViewRefreshDecorator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SSubViewRefreshDecorator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSubView(SAdvancedListSubViewBase subView, FrameLayout.LayoutParams layoutParams) {
        this.subView = subView;
        // Insertion at child index 1 needs at least one existing child. A second call adds another
        // child and replaces only the reference.
        addView(subView,1, layoutParams);
    }

    @Override
    public void setScrollChangedListener(ScrollChangedListener scrollChangedListener) {
        if (subView != null) {
            subView.setScrollChangedListener(scrollChangedListener);
        }
    }

    @Override
    public boolean canExpand() {
        return subView != null ? subView.canExpand() : false;
    }

    @Override
    public RecyclerView.Adapter getCellViewAdapter() {
        return subView != null ? subView.getCellViewAdapter() : null;
    }

    @Override
    public void setCellViewAdapter(RecyclerView.Adapter adapter) {
        if (subView != null) {
            subView.setCellViewAdapter(adapter);
        }
    }

    @Override
    public void scrollToPosition(int n, int px) {
        if (subView != null) {
            subView.scrollToPosition(n, px);
        }
    }

    public int getFirstVisibleItemOffset() {
        return subView != null ? subView.getFirstVisibleItemOffset() : 0;
    }

    @Override
    public int getFirstVisiblePosition() {
        // Returns 0 without a sub view, which makes the gallery's swipe check allow swipes.
        return subView != null ? subView.getFirstVisiblePosition() : 0;
    }

    public int getVisibleItemCount() {
        return subView != null ? subView.getVisibleItemCount() : 0;
    }

    public int getLastVisiblePosition() {
        return subView != null ? subView.getLastVisiblePosition() : 0;
    }

    @Override
    public void setEmptyView(View emptyView) {
        if (subView != null) {
            subView.setEmptyView(emptyView);
        }
    }

    @Override
    public void hideEmptyView() {
        if (subView != null) {
            subView.hideEmptyView();
        }
    }

    public View getView() {
        // Returns the inner list view, not this wrapper.
        return subView != null ? subView.getView() : null;
    }

    @Override
    public void init() {
        if (subView != null) {
            // The sub view's init creates its layout manager, so nothing is initialised unless
            // setSubView was called first.
            subView.init();
        }
    }

    @Override
    public void setInnerScrollEnabled(boolean allowed) {
        if (subView != null) {
            subView.setInnerScrollEnabled(allowed);
        }
    }
}
