/*
 * A grid sub view whose column count, given at construction, is used by createLayoutManager when
 * init runs. When inner scrolling is enabled, each intercepted touch first goes to
 * ViewUtils.processInnerScroll, then to normal interception. canExpand always returns false.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MotionEvent;

import com.solrafen.norranex.utils.ViewUtils;

class SGalleryGridSubView extends SAdvancedListSubViewBase {
    /**
     * The constructor sets this before init, which reads it through createLayoutManager.
     */
    private int columnsCount;

    private boolean scrollEnabled;

    public SGalleryGridSubView(Context context, int columnsCount) {
        super(context);
        this.columnsCount = columnsCount;
    }

    @Override
    public LinearLayoutManager createLayoutManager() {
        return new GridLayoutManager(getContext(), columnsCount);
    }

    @Override
    public boolean canExpand() {
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // scrollEnabled starts false, so the inner-scroll handling is skipped until
        // setInnerScrollEnabled(true) is called.
        if (scrollEnabled) {
            ViewUtils.processInnerScroll(this, ev);
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setInnerScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }
}
