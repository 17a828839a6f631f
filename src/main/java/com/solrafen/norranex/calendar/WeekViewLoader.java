/*
 * Loads event items for a week index and maps a Calendar to a period index of type double.
 */
package com.solrafen.norranex.calendar;

import com.solrafen.norranex.calendar.CellViewAdapterItem.EventItem;

import java.util.Calendar;
import java.util.List;

public interface WeekViewLoader {
    List<? extends EventItem> onLoad(int weekIndex);

    double toWeekViewPeriodIndex(Calendar calendar);
}
