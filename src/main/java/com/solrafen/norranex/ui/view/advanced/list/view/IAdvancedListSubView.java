package com.solrafen.norranex.ui.view.advanced.list.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The scrolling part of an advanced list or gallery (a vertical list, a grid, a horizontal strip),
 * as {@link SBaseListView} drives it.
 */
public interface IAdvancedListSubView {

    /**
     * Told when the sub view scrolls.
     */
    interface ScrollChangedListener {
        /**
         * @param first position of the first visible item
         * @param y offset of the first visible item from the top, in px
         * @param last position of the last visible item
         */
        void scrollChanged(int first, int y, int last);
    }

    void init();

    void setScrollChangedListener(ScrollChangedListener scrollChangedListener);

    /**
     * @return true if the sub view can grow with its items (a list inside a frame)
     */
    boolean canExpand();

    RecyclerView.Adapter getCellViewAdapter();

    void setCellViewAdapter(RecyclerView.Adapter adapter);

    /**
     * Scrolls so that the item at the position is shown with the given offset in px from the top.
     */
    void scrollToPosition(int position, int offset);

    int getFirstVisiblePosition();

    void setEmptyView(View emptyView);

    void hideEmptyView();

    void setInnerScrollEnabled(boolean enabled);

    void setClickable(boolean clickable);
}
