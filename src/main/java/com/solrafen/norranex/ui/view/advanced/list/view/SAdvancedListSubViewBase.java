/*
 * A RecyclerView-based list sub view whose layout manager comes from the subclass's
 * createLayoutManager, which is called in init. Offset scrolling and all position queries go
 * through that manager, so init must run before any of them, or manager is null. A scroll listener
 * added in init sends every scroll to onScrolled. onScrolled reports the first visible position,
 * its pixel offset and the last visible position to an optional ScrollChangedListener.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class SAdvancedListSubViewBase extends RecyclerViewEx implements
        IAdvancedListSubView {
    private LinearLayoutManager manager;

    private ScrollChangedListener scrollChangedListener;

    public SAdvancedListSubViewBase(Context context) {
        super(context);
    }

    @Override
    public void setScrollChangedListener(ScrollChangedListener scrollChangedListener) {
        this.scrollChangedListener = scrollChangedListener;
    }

    @Override
    public RecyclerView.Adapter getCellViewAdapter() {
        return getAdapter();
    }

    @Override
    public void setCellViewAdapter(RecyclerView.Adapter adapter) {
        setAdapter(adapter);
    }

    @Override
    public void scrollToPosition(int n, int px) {
        final int position = n;
        final int offset = px;
        // The scroll is posted to the view's message queue, so manager is read when the runnable
        // runs, not when this method is called.
        post(new Runnable() {
            @Override
            public void run() {
                manager.scrollToPositionWithOffset(position, offset);
            }
        });
    }

    public int getFirstVisibleItemOffset() {
        View v = getChildAt(0);
        // Gives the first child's top edge relative to the top padding. For example, a child top
        // of 10 with padding 16 gives -6, meaning the child is partly scrolled past. Returns 0
        // when no child is attached.
        return v != null ? v.getTop() - getPaddingTop() : 0;
    }

    @Override
    public int getFirstVisiblePosition() {
        return manager.findFirstVisibleItemPosition();
    }

    public int getVisibleItemCount() {
        // Counts the children attached to the layout manager, which can include partly visible
        // ones.
        return manager.getChildCount();
    }

    public int getLastVisiblePosition() {
        return manager.findLastVisibleItemPosition();
    }

    public View getView() {
        return this;
    }

    @Override
    public void setEmptyView(View emptyView) {
        super.setEmptyView(emptyView);
    }

    @Override
    public void hideEmptyView() {
        if (getEmptyView() != null) {
            getEmptyView().setVisibility(View.GONE);
        }
    }

    @Override
    public void init() {
        // The manager is kept in a field because the position getters and scrollToPosition read it
        // later.
        manager = createLayoutManager();
        setLayoutManager(manager);
        setFocusable(false);

        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                SAdvancedListSubViewBase.this.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    public abstract LinearLayoutManager createLayoutManager();

    /**
     * Runs after each scroll through the listener added in init. Nothing is reported when no
     * listener is set.
     */
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (scrollChangedListener != null) {
            scrollChangedListener.scrollChanged(getFirstVisiblePosition(), getFirstVisibleItemOffset(),
                    getLastVisiblePosition());
        }
    }

    @Override
    public void stopScroll() {
        super.stopScroll();
    }
}
