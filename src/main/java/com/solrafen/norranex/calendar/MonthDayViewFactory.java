/*
 * Creates month day cells; DefaultMonthDayViewFactory returns a new MonthDayViewImpl on each call.
 */
package com.solrafen.norranex.calendar;

import android.content.Context;

public interface MonthDayViewFactory {

    MonthDayView create(Context context);
}
