/*
 * Pager adapter that shows one month per page. Each page inflates a layout that holds a
 * CalendarView and a title, and the base class's setupCalendar fills it for the page position. The
 * selected day is stored so that pages created later can apply it.
 */
package com.solrafen.norranex.ui.view.calendar;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.calendar.CalendarView;
import com.solrafen.norranex.calendar.MonthLayoutManager;
import com.solrafen.norranex.calendar.MonthPagerAdapterBase;

import java.text.DateFormat;
import java.util.Calendar;

class MonthPagerAdapter extends MonthPagerAdapterBase {

    /**
     * Overwritten on every instantiateItem, so it refers to the page instantiated most recently.
     */
    private CalendarView calendarView = null;
    private Calendar selectedCalendar = null;
    private DateFormat format;

    public MonthPagerAdapter(Calendar resetTo, DateFormat format) {
        super(resetTo);
        this.format = format;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewGroup pageView = (ViewGroup) LayoutInflater.from(container.getContext()).inflate(R.layout.month_calendar_page, container, false);
        calendarView = (CalendarView) pageView.findViewById(R.id.calendar_view);
        // setupCalendar returns the month for this position, and that month is used for the title
        // text.
        Calendar calendar = setupCalendar(calendarView, position);

        TextView titleView = (TextView) pageView.findViewById(com.solrafen.draw.R.id.title);
        titleView.setText(format.format(calendar.getTime()));

        container.addView(pageView);

        // Reapplies the stored selection in case this new page is the month that holds it.
        if (selectedCalendar!=null) {
            MonthLayoutManager monthLayoutManager = getMonthLayoutManager(selectedCalendar);
            if (monthLayoutManager != null) {
                monthLayoutManager.setSelectedDay(selectedCalendar);
            }
        }

        return pageView;
    }

    /**
     * The selection is always stored. It goes to the base class only when getMonthLayoutManager
     * returns non-null; otherwise instantiateItem applies it when the page is built.
     */
    public void setSelectedCalendar(Calendar calendar) {
        this.selectedCalendar = calendar;
        MonthLayoutManager monthLayoutManager = getMonthLayoutManager(calendar);
        if (monthLayoutManager!=null) {
            super.setSelectedDay(calendar);
        }
    }
}
