/*
 * Default factory that builds each month day cell as a MonthDayViewImpl with no XML attributes and
 * default style 0.
 */
package com.solrafen.norranex.calendar;

import android.content.Context;

public class DefaultMonthDayViewFactory implements MonthDayViewFactory {

    @Override
    public MonthDayView create(Context context) {
        MonthDayViewImpl monthDayView = new MonthDayViewImpl(context, null, 0);
        return monthDayView;
    }
}
