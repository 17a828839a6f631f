/*
 * A horizontal gallery sub view that snaps once scrolling stops. When the scroll state becomes
 * idle, alignElements picks an item according to the alignment mode. It then smooth scrolls so
 * that item's start meets the list start, using a layout manager whose scroller snaps to start at
 * a fixed speed. Subclasses can change alignment and override onScrollToPositionFinished to learn
 * which position was chosen.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;

class SGalleryHorizontalSubView extends SAdvancedListSubViewBase {
    private boolean scrollEnabled;
    /**
     * Defaults to left alignment; subclasses may reassign it.
     */
    protected Alignment alignment = Alignment.ALIGN_LEFT;

    protected enum Alignment {
        ALIGN_CENTER, ALIGN_LEFT;
    }

    public SGalleryHorizontalSubView(Context context) {
        super(context);
    }

    @Override
    public LinearLayoutManager createLayoutManager() {
        return new SmoothScrollLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
    }

    @Override
    public boolean canExpand() {
        return false;
    }

    @Override
    public void setInnerScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            alignElements();
        }
    }

    protected void alignElements() {
        float l;
        // The middle used in centre mode is getX() plus half the width.
        float center = getX();
        center += getWidth() / 2.0f;
        int visibleItemCount = getVisibleItemCount();
        int lastIndex = getAdapter().getItemCount() - 1;
        // Walks the attached children from last to first and stops at the first one that matches.
        for (int i = visibleItemCount - 1; i >= 0; --i) {
            View view = getChildAt(i);
            if (view != null && isVisibleItem(view)) {
                l = view.getLeft();
                float r = view.getRight();
                int position = getChildAdapterPosition(view);
                if (Alignment.ALIGN_CENTER.equals(alignment)) {
                    // In centre mode, the item spanning the middle is chosen. For example, x 0 and
                    // width 1000 give a centre of 500, so a child spanning 400 to 700 is picked.
                    if (l <= center && r >= center) {
                        scrollToAlign(position);
                        break;
                    }
                } else if (Alignment.ALIGN_LEFT.equals(alignment)) {
                    // In left mode, when the last item's right edge is within the width, the
                    // scroll aligns to it.
                    if (position == lastIndex && r <= getWidth()) {
                        scrollToAlign(position);
                        break;
                    }
                    // For an item straddling the left edge, it is kept when more of it is shown
                    // (r) than hidden (|l|); otherwise the next item is chosen. For example, l =
                    // -120 and r = 80 give 80 < 120, so position + 1 is chosen.
                    if (l <= 0 && r > 0) {
                        if (Math.abs(r) > Math.abs(l)) {
                            scrollToAlign(position);
                        } else {
                            scrollToAlign(position + 1);
                        }
                        break;
                    }
                }
            }
        }
    }

    public boolean isVisibleItem(View view) {
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
        // A layout position of -1 (RecyclerView.NO_POSITION) marks a child without a valid
        // position, and such children are skipped.
        return layoutParams.getViewLayoutPosition() != -1;
    }

    private void scrollToAlign(int position) {
        smoothScrollToPosition(position);
        // This runs right after the smooth scroll starts, so the position is reported before the
        // animation settles.
        onScrollToPositionFinished(position);
    }

    protected void onScrollToPositionFinished(int position) { };

    protected class SmoothScrollLayoutManager extends LinearLayoutManager {
        public SmoothScrollLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public void smoothScrollToPosition(final RecyclerView recyclerView, RecyclerView.State state, int position) {
            LinearSmoothScroller linearSmoothScroller =
                    new LinearSmoothScroller(recyclerView.getContext()) {
                        @Override
                        protected float calculateSpeedPerPixel
                                (DisplayMetrics displayMetrics) {
                            // Sets milliseconds per pixel to 500 divided by the density. At 320
                            // dpi that is about 1.56 ms per pixel, so 1000 px take about 1.56 s.
                            return 500f / displayMetrics.densityDpi;
                        }

                        @Override
                        public PointF computeScrollVectorForPosition(int targetPosition) {
                            return SmoothScrollLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                        }

                        @Override
                        protected int getHorizontalSnapPreference() {
                            // The target's left edge is aligned with the start of the list.
                            return SNAP_TO_START;
                        }
                    };
            linearSmoothScroller.setTargetPosition(position);
            startSmoothScroll(linearSmoothScroller);
        }
    }
}
