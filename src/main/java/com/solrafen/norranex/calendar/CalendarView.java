/*
 * A ViewGroup that hands measuring, laying out and the making of child layout params to a
 * LayoutManager that can be replaced, and falls back to the ViewGroup defaults while none is set.
 * setLayoutManager clears the children, lets the manager add its own, and then requests a layout,
 * so the next measure and layout pass runs through the new manager.
 */
package com.solrafen.norranex.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * A month page: a view group whose children (day names and days) are made, measured and placed by its
 * LayoutManager.
 */
public class CalendarView extends ViewGroup {

    private LayoutManager layoutManager;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Drops the current children and lets the layout manager build the page.
     */
    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        // Removing the children first keeps views that an earlier manager added from staying next
        // to the new manager's children.
        removeAllViews();
        layoutManager.setup(this);
        requestLayout();
    }

    /**
     * onMeasure of the superclass is protected, so this lets a layout manager in the package fall
     * back on plain measuring.
     */
    void defaultOnMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (layoutManager == null) {
            defaultOnMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            layoutManager.onMeasure(this, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // With no manager set, the children are never positioned.
        if (layoutManager != null) {
            layoutManager.onLayout(this, changed, left, top, right, bottom);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // ViewGroup.addView uses this for children added without params, so the views a manager
        // adds in setup get params of the manager's own type.
        return layoutManager == null ? super.generateDefaultLayoutParams() : layoutManager.generateDefaultLayoutParams();
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return layoutManager == null ? super.generateLayoutParams(attrs) : layoutManager.generateLayoutParams(attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams layoutParams) {
        return layoutManager == null ? super.generateLayoutParams(layoutParams) : layoutManager.generateLayoutParams(layoutParams);
    }
}
