package com.solrafen.norranex.calendar;

import com.solrafen.norranex.calendar.CellViewAdapterItem.EventItem;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * An event list over getCount()/getItem(): picks out the events of a month and counts them per day.
 */
public abstract class BaseEventListAdapter implements EventListAdapter {

    /**
     * @param month 0-based, as Calendar.MONTH
     * @return for each day of the month (index 0 is the 1st), the number of events that take place on it
     */
    @Override
    public int[] getMonthEventsCount(int year, int month) {
        Calendar day = CalendarHelper.getCalendar(year, month, 1);
        int[] counts = new int[day.getActualMaximum(Calendar.DAY_OF_MONTH)];
        for (int i = 0; i < counts.length; i++) {
            long dayStart = day.getTimeInMillis();
            long dayEnd = CalendarHelper.setEndOfDay(CalendarHelper.getCalendar(dayStart)).getTimeInMillis();
            for (int position = 0, count = getCount(); position < count; position++) {
                if (isInPeriod(getItem(position), dayStart, dayEnd)) {
                    counts[i]++;
                }
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return counts;
    }

    /**
     * @param month 0-based, as Calendar.MONTH
     * @return the events that take place (wholly or partly) in the month
     */
    @Override
    public ArrayList<EventItem> getEventList(int year, int month) {
        Calendar monthStart = CalendarHelper.getCalendar(year, month, 1);
        Calendar monthEnd = CalendarHelper.getCalendar(year, month, monthStart.getActualMaximum(Calendar.DAY_OF_MONTH));
        CalendarHelper.setEndOfDay(monthEnd);

        ArrayList<EventItem> events = new ArrayList<>();
        for (int position = 0, count = getCount(); position < count; position++) {
            EventItem item = getItem(position);
            if (isInPeriod(item, monthStart.getTimeInMillis(), monthEnd.getTimeInMillis())) {
                events.add(item);
            }
        }
        return events;
    }

    /**
     * @return true when the event starts in the period, or started before it and still runs at its start
     */
    static boolean isInPeriod(EventItem item, long start, long end) {
        long itemStart = item.getStartTimeInMillis();
        return CalendarHelper.isInPeriod(itemStart, start, end)
                || (itemStart < start && item.getEndTimeInMillis() > start);
    }
}
