package com.solrafen.norranex.calendar;

import com.solrafen.norranex.calendar.CellViewAdapterItem.EventItem;

import java.util.Calendar;
import java.util.List;

/**
 * Loads the events of a WeekView month by month: period index = year * 12 + month.
 */
public class MonthLoader implements WeekViewLoader {

    public interface MonthChangeListener {
        /**
         * @param month 0-based, as Calendar.MONTH
         * @return the events of the month (null for none)
         */
        List<? extends EventItem> onMonthChange(int year, int month);
    }

    private final MonthChangeListener onMonthChangeListener;

    public MonthLoader(MonthChangeListener listener) {
        this.onMonthChangeListener = listener;
    }

    @Override
    public double toWeekViewPeriodIndex(Calendar calendar) {
        double dayInMonth = (calendar.get(Calendar.DAY_OF_MONTH) - 1) / (double) calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        return calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH) + dayInMonth;
    }

    @Override
    public List<? extends EventItem> onLoad(int periodIndex) {
        return onMonthChangeListener.onMonthChange(periodIndex / 12, periodIndex % 12);
    }
}
