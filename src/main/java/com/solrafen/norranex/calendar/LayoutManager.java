package com.solrafen.norranex.calendar;

import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Arranges the children of a CalendarView.
 *
 * onMeasure(CalendarView, int, int) - falls back to the CalendarView's default measuring
 * onLayout(CalendarView, boolean, int, int, int, int) - recalculates position of the CalendarView
 */
public abstract class LayoutManager {

    protected abstract ViewGroup.LayoutParams generateDefaultLayoutParams();

    public abstract ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs);

    protected abstract ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams);

    void onMeasure(CalendarView calendarView, int widthMeasureSpec, int heightMeasureSpec) {
        calendarView.defaultOnMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    abstract void onLayout(CalendarView calendarView, boolean changed, int left, int top, int right, int bottom);

    abstract void setup(CalendarView calendarView);
}
