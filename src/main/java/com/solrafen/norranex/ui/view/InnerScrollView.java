package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

/**
 * The scrolling page of a form that is shown inside another form (a framed form): while its content
 * can scroll, it keeps the outer scroll view from taking the touch.
 */
public class InnerScrollView extends NestedScrollView {

    public InnerScrollView(Context context) {
        super(context);
    }

    public InnerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && canScroll()) {
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    private boolean canScroll() {
        return canScrollVertically(1) || canScrollVertically(-1);
    }
}
