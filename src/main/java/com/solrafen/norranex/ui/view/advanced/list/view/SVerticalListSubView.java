/*
 * Lays list cells out vertically and lets the list take over touch gestures only while inner
 * scrolling is enabled. Otherwise it never intercepts, so touches go straight to the cells.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MotionEvent;

import com.solrafen.norranex.utils.ViewUtils;

class SVerticalListSubView extends SAdvancedListSubViewBase {

    private boolean scrollEnabled;

    public SVerticalListSubView(Context context) {
        super(context);
    }

    @Override
    public LinearLayoutManager createLayoutManager() {
        return new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
    }

    @Override
    public boolean canExpand() {
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // scrollEnabled starts false, so interception stays off until setInnerScrollEnabled(true)
        // is called.
        if (scrollEnabled) {
            boolean result = super.onInterceptTouchEvent(ev);
            if (result) {
                // The inner-scroll handling runs only for events the base class has already chosen
                // to intercept.
                ViewUtils.processInnerScroll(this, ev);
            }
            return result;
        } else {
            return false;
        }
    }

    @Override
    public void setInnerScrollEnabled(boolean enabled) {
        this.scrollEnabled = enabled;
    }
}
