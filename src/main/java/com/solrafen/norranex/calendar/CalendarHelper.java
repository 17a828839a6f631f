package com.solrafen.norranex.calendar;

import java.util.Calendar;

/**
 * Calendar arithmetic shared by the calendar views, adapters and dialogs.
 */
public class CalendarHelper {

    private CalendarHelper() {
    }

    /**
     * @return a calendar set to the current time
     */
    public static Calendar getCalendar() {
        // Calendar.getInstance returns a new instance in the default time zone each call, so
        // callers may change it freely.
        return Calendar.getInstance();
    }

    public static Calendar getCalendar(long timeInMillis) {
        Calendar calendar = getCalendar();
        calendar.setTimeInMillis(timeInMillis);
        return calendar;
    }

    /**
     * @param month 0-based, as Calendar.MONTH
     * @return the start of the given day
     */
    public static Calendar getCalendar(int year, int month, int day) {
        Calendar calendar = getCalendar();
        // clear() drops the current time of day, so the result is midnight; set(year, month, day)
        // alone would keep the hours and minutes of now.
        calendar.clear();
        calendar.set(year, month, day);
        return calendar;
    }

    /**
     * @return today at the given hour and minute
     */
    public static Calendar getTimeCalendar(int hourOfDay, int minute) {
        Calendar calendar = getCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed so two calls in the same minute give equal times.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Moves the calendar to the first millisecond of its day.
     */
    public static Calendar setStartOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Moves the calendar to the last millisecond of its day.
     */
    public static Calendar setEndOfDay(Calendar calendar) {
        // isAllDay checks only hour 23 and minute 59, so a day end made here passes it.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar;
    }

    /**
     * @return true when time lies between start and end, both included
     */
    public static boolean isInPeriod(long time, long start, long end) {
        // Both bounds count: a time equal to start or to end is in the period.
        return time >= start && time <= end;
    }

    /**
     * An event is all-day when it starts at midnight and ends at the last minute of a day (11:59 PM),
     * as the AddEventDialog saves an all-day event.
     */
    public static boolean isAllDay(Calendar start, Calendar end) {
        // start.before(end) rejects a zero-length event at midnight. Seconds are not checked, so
        // an end at 23:59:00 and one at 23:59:59.999 both count.
        return start.before(end)
                && start.get(Calendar.HOUR_OF_DAY) == 0 && start.get(Calendar.MINUTE) == 0
                && end.get(Calendar.HOUR_OF_DAY) == 23 && end.get(Calendar.MINUTE) == 59;
    }

    public static boolean isAllDay(long startMillis, long endMillis) {
        // Both times are read in the default time zone, so the result can change with the device
        // zone.
        return isAllDay(getCalendar(startMillis), getCalendar(endMillis));
    }
}
