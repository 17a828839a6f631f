/*
 * A horizontal gallery with two modes chosen at construction. With fireShowOnScroll it centres
 * items, using a layout manager whose padding centres an item of the given width and which
 * re-aligns after items are removed or updated. Otherwise it snaps left like its parent.
 * setItemWidth must be called before init, which throws if no width is set. In centre mode each
 * alignment reports the chosen position to SelectItemListener.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

class SGallerySplitScreenSubView extends SGalleryHorizontalSubView implements InvalidateItemsListener {
    public interface SelectItemListener {
        void itemSelected(int position);
    }

    private SelectItemListener selectItemListener;
    /**
     * A value of -1 means unset, and init rejects any negative value.
     */
    private int itemWidth = -1;

    public SGallerySplitScreenSubView(Context context, boolean fireShowOnScroll, SelectItemListener listener) {
        super(context);
        selectItemListener = listener;
        alignment =  fireShowOnScroll ? Alignment.ALIGN_CENTER : Alignment.ALIGN_LEFT;
    }

    @Override
    public LinearLayoutManager createLayoutManager() {
        // itemWidth is read here, during init, so it must be set before init.
        return Alignment.ALIGN_CENTER.equals(alignment) ?
                new LayoutManager(getContext(), itemWidth, this)
                :
                new SGalleryHorizontalSubView.SmoothScrollLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
    }

    @Override
    public void init() {
        if (itemWidth < 0) {
            throw new IllegalStateException("Item width is not specified.");
        }
        super.init();
    }

    @Override
    public void notifyInvalidated() {
        // Posted, so alignment runs after the layout manager callback returns rather than inside
        // it.
        post(new Runnable() {
            @Override
            public void run() {
                alignElements();
            }
        });
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    @Override
    protected void onScrollToPositionFinished(int position) {
        super.onScrollToPositionFinished(position);
        if (selectItemListener != null && Alignment.ALIGN_CENTER.equals(alignment)) {
            // Items are selected only in centre mode.
            selectItemListener.itemSelected(position);
        }
    }

    protected  class LayoutManager extends SmoothScrollLayoutManager {
        private int itemWidth;
        private InvalidateItemsListener listener;
        public LayoutManager(Context context, int itemWidth, InvalidateItemsListener listener) {
            super(context, HORIZONTAL, false);
            this.itemWidth = itemWidth;
            this.listener = listener;
        }

        @Override
        public int getPaddingLeft() {
            // Each side's padding is half the view width minus half the item width, so an item at
            // either end can sit in the middle. For example, a width of 1080 and an item of 400
            // give 540 - 200 = 340.
            return (int) Math.round((double) getWidth() / 2 - (double) itemWidth / 2);
        }

        @Override
        public int getPaddingRight() {
            return getPaddingLeft();
        }

        @Override
        public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
            super.onItemsRemoved(recyclerView, positionStart, itemCount);
            listener.notifyInvalidated();
        }

        @Override
        public void onItemsUpdated(RecyclerView recyclerView, int positionStart, int itemCount) {
            super.onItemsUpdated(recyclerView, positionStart, itemCount);
            listener.notifyInvalidated();
        }
    }
}
