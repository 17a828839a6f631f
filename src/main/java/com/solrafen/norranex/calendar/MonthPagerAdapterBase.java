/*
 * Keeps a pager of month grids whose page position is a month offset from a shared base calendar.
 * setupCalendar builds each page's MonthLayoutManager, stores it under a year-month key and wires
 * its day taps to uncheck the previous day and forward the date to the listener set through
 * setOnDateSelectEvent. Later lookups by calendar (event counts, selected day) find a page through
 * the same key and do nothing when that month has no manager.
 */
package com.solrafen.norranex.calendar;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.HashMap;

public abstract class MonthPagerAdapterBase extends PagerAdapter {

	protected static final String TAG = MonthPagerAdapterBase.class.getSimpleName();
    protected Calendar calendar;
    private CalendarEvents.OnDateSelectEvent dateSelectEvt = null;
	private CalendarEvents.OnMonthChangeEvent monthChangeEvt = new CalendarEvents.OnMonthChangeEvent();
    /**
     * Keyed as year, dash, zero-based Calendar.MONTH; building a page for a month already stored
     * replaces its earlier manager.
     */
    private HashMap<String, MonthLayoutManager> monthLayoutManagers;
    /**
     * Shared by every page, so a tap on one month's grid unchecks the day left checked on another.
     */
    private View lastSelectedDayView;

    public MonthPagerAdapterBase(Calendar calendar) {
        monthLayoutManagers = new HashMap<String, MonthLayoutManager>();
        this.calendar = calendar;
    }

	
	@Override
	public int getCount() {		
		// Always three pages; setupCalendar turns the page position into a month offset.
		return 3;
	}
	
	protected Calendar setupCalendar(CalendarView calendarView, int position) {
		Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(calendar.getTimeInMillis());		
		// Position 2, for example, gives the month two after the base; the base calendar itself is
		// left untouched.
		instance.add(Calendar.MONTH, position);
		MonthLayoutManager monthLayoutManager = new MonthLayoutManager(instance, createDayViewFactory());
		monthLayoutManagers.put(String.valueOf(instance.get(Calendar.YEAR))+"-"+String.valueOf(instance.get(Calendar.MONTH)), monthLayoutManager);
		calendarView.setLayoutManager(monthLayoutManager);
        CalendarEvents.OnDateSelectEvent monthLayoutDaySelectEvt = new CalendarEvents.OnDateSelectEvent();
        monthLayoutDaySelectEvt.setOnDateSelectListener(new CalendarListeners.OnDateSelectListener() {
            @Override
            public void onEvent(View v, Calendar instance) {
                View lastView = getLastSelectedDayView();
                ((MonthDayView) v).setDayChecked(true);
                int dayNumber = ((MonthDayView) v).getDayNumber();
                instance.set(Calendar.DAY_OF_MONTH, dayNumber);
                dateSelectEvt.doEvent(v, instance);
                if (lastView != null) {
                    // Tapping the day that is already checked stops here, so it stays checked and
                    // is not stored again.
                    if (lastView == v) return;
                    ((MonthDayView) lastView).setDayChecked(false);
                    lastView.invalidate();
                }
                setLastSelectedDayView(v);

            }
        });
        monthLayoutManager.setOnDateSelectEvent(monthLayoutDaySelectEvt);
		return instance;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int pos, Object view) {            		
        container.removeView((View) view);
    }

	@Override
	public boolean isViewFromObject(View view, Object object) {		
		return view == object;
	}

	protected MonthDayViewFactory createDayViewFactory() {
        return new DefaultMonthDayViewFactory();
	}
	
	public MonthLayoutManager getMonthLayoutManager(Calendar calendar) {
		String layoutManagerName = String.valueOf(calendar.get(Calendar.YEAR))+"-"+String.valueOf(calendar.get(Calendar.MONTH));
		MonthLayoutManager singlePage = monthLayoutManagers.get(layoutManagerName);
		if (singlePage != null)	{			
			return singlePage;
		}
		
		return null;
	}	
		
	public void setOnDateSelectEvent(CalendarEvents.OnDateSelectEvent evt) {
		 this.dateSelectEvt = evt;
    }	
	
	@Override
	public int getItemPosition(Object object) {		
		// Returning POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged
		// instead of reusing them.
		return POSITION_NONE;
	}

    /**
     * events[i] belongs to day i + 1, and the caller's calendar is left set to the last day
     * written.
     */
    public void setEventsCount(int[] events, Calendar calendar) {
        MonthLayoutManager monthLayoutManager = getMonthLayoutManager(calendar);
        if (monthLayoutManager == null) return;
        for (int i = 0; i < events.length; i++) {
            calendar.set(Calendar.DAY_OF_MONTH, i + 1);
            setEventsCount(monthLayoutManager, events[i], calendar);

        }
    }

    public void setEventsCount(MonthLayoutManager monthLayoutManager, int eventsCount, Calendar calendar) {
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Day of month counts from 1 while the array counts from 0, so day 1 goes to index 0.
        monthLayoutManager.eventsCount[day - 1] = eventsCount;
        monthLayoutManager.updateDayView(day);
    }

    public void setSelectedDay(Calendar calendar) {
        MonthLayoutManager monthLayoutManager = getMonthLayoutManager(calendar);
        if (monthLayoutManager != null) {
            monthLayoutManager.setSelectedDay(calendar);
        }
    }

    private void setLastSelectedDayView(View v) {
        lastSelectedDayView = v;
    }

    private View getLastSelectedDayView() {
        return lastSelectedDayView;
    }
}
