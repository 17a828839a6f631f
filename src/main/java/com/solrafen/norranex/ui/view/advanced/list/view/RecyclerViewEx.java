/*
 * Keeps an optional empty view's visibility in step with the adapter's item count. setAdapter
 * moves one observer from the old adapter to the new one, and that observer calls updateEmptyView
 * on full changes, inserts and removals.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A {@link RecyclerView} with an empty view: the empty view is shown when the adapter
 * reports a change and holds no items, and hidden when it holds some.
 */
public class RecyclerViewEx extends RecyclerView {
    private View emptyView;

    /**
     * Only notifications that can change the item count are handled; range changes and moves keep
     * the count and are ignored.
     */
    private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public RecyclerViewEx(Context context) {
        super(context);
    }

    public RecyclerViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        // Unregistering first keeps a replaced adapter from still driving the empty view.
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
    }

    /**
     * Setting the view does not update its visibility; that happens on the adapter's next change
     * notification.
     */
    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }

    public View getEmptyView() {
        return emptyView;
    }

    private void updateEmptyView() {
        Adapter adapter = getAdapter();
        if (emptyView != null && adapter != null) {
            // A count of 0 shows the empty view and a count of 5 hides it; the RecyclerView's own
            // visibility is never changed.
            emptyView.setVisibility(adapter.getItemCount() == 0 ? VISIBLE : GONE);
        }
    }
}
