/*
 * Builds and arranges a month grid for a CalendarView. setup first adds seven weekday-name cells,
 * starting from the calendar's first day of week. It then adds one cell per slot of whole weeks,
 * disabling the padding slots before day 1 and after the last day. onMeasure sizes every child to
 * a seventh of the width and half that tall, and onLayout fills rows of seven from the top.
 * dayViews and eventsCount link day numbers to cells and their event counts for the later
 * updateDayView and setSelectedDay calls.
 */
package com.solrafen.norranex.calendar;

import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class MonthLayoutManager extends LayoutManager {
	private static final String TAG = MonthLayoutManager.class.getSimpleName();
	private Calendar calendar;
	/**
	 * Cells of the current month indexed by day of month, filled by setup; index 0 and every
	 * padding cell stay null.
	 */
	View[] dayViews;
	private MonthDayViewFactory dayViewFactory;
	private DayNameViewFactory weekTitleViewFactory;
	private int fullDaysCount;
	private int firstDayNumberInWeek;
	CalendarView calendarView;
	private int lastDayNumberInWeek;
	private int lastDayInMonth;
	private CalendarEvents.OnDateSelectEvent dateSelectEvt = null;
    /**
     * Event counts indexed by day minus one, so 32 slots reach day 31; read when setup builds each
     * cell and again by updateDayView.
     */
    public int[] eventsCount;

    public MonthLayoutManager(Calendar calendar, MonthDayViewFactory dayViewFactory) {
        this.eventsCount = new int[32];
        this.calendar = calendar;
		this.dayViewFactory = dayViewFactory;
		weekTitleViewFactory = new DefaultWeekTitleViewFactory();

	}

	/**
	 * Cells are a seventh of the width wide and half that tall, and the height adds one child
	 * height per row of seven; 700 px with 42 children gives 100x50 cells, six rows, 300 px.
	 */
	@Override
	void onMeasure(CalendarView view, int widthSpec, int heightSpec) {
		final int width = View.MeasureSpec.getSize(widthSpec);
		int dayWidth = width / 7;
		int day = 0;
		int height = 0;

		for(int i = 0; i < view.getChildCount(); i++) {
			View child = view.getChildAt(i);

			child.getLayoutParams();
			int childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(dayWidth, View.MeasureSpec.EXACTLY);
            int childHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(dayWidth / 2, View.MeasureSpec.EXACTLY);
			child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
			if(day == 0)
				height += child.getMeasuredHeight();
			day++;
			if(day >= 7) { // reset counter if row is full
				day = 0;
			}
		}
		
		int parentHeightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
		super.onMeasure(view, widthSpec, parentHeightSpec);
	}

	/**
	 * Children are placed in the order they were added, moving down one child height after every
	 * seventh, so the weekday-name row comes first.
	 */
	@Override
	void onLayout(CalendarView view, boolean changed, int l, int t, int r, int b) {
		int left = 0;
		int top = 0;
		int dayInWeek = 0;

		for(int i = 0; i < view.getChildCount(); i++) {
			View child = view.getChildAt(i);
			child.layout(
					left,
					top,
					left + child.getMeasuredWidth(),
					top  + child.getMeasuredHeight());

			left += child.getMeasuredWidth();

			dayInWeek++;
			if(dayInWeek >= 7) { // reset counter if row is full
				left = 0;
				top += child.getMeasuredHeight();
				dayInWeek = 0;
			}
		}
	}

	@Override 
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);    
	}

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return null;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return null;
    }

    @Override
	void setup(CalendarView cView) {
		this.calendarView = cView;		
		
		// The shared Calendar is moved to day 1 and then to the last day, and it stays there after
		// setup returns.
		final Calendar instance = (Calendar)this.calendar;
        instance.set(Calendar.DAY_OF_MONTH, 1);
        firstDayNumberInWeek = instance.get(Calendar.DAY_OF_WEEK);
        lastDayInMonth = instance.getActualMaximum(Calendar.DAY_OF_MONTH);
        instance.set(Calendar.DAY_OF_MONTH, lastDayInMonth);
        lastDayNumberInWeek = instance.get(Calendar.DAY_OF_WEEK);
        
        int firstDayOfWeek = instance.getFirstDayOfWeek();
        // Day names are added before the day cells so they fill the first grid row.
        addDayNamesToCalendar(firstDayOfWeek);
		int daysFromPrevMonth = getDayPosition(firstDayNumberInWeek, firstDayOfWeek) - 1;
        int daysFromNextMonth = 7 - getDayPosition(lastDayNumberInWeek, firstDayOfWeek) - 1;        
        // daysFromNextMonth is one short of the trailing padding and the added 1 makes up for it:
        // a 31-day month starting Wednesday, with Monday first, has 2 leading slots, its Friday
        // last day sits at position 5, 7-5-1 = 1, and 31+2+1+1 = 35 cells.
        fullDaysCount = lastDayInMonth + daysFromPrevMonth + 1 + daysFromNextMonth; 
        
        dayViews = new View[fullDaysCount + 1];

		for (int i = 1; i <= fullDaysCount; i++ ){											
			// In that example the first day's position is 3, so i = 1 and 2 give -1 and 0
			// (disabled padding) and i = 3 is day 1.
			int dayInMonth = i - getDayPosition(firstDayNumberInWeek, firstDayOfWeek) + 1;
			
			View dayView = (View) dayViewFactory.create(calendarView.getContext());
			MonthDayView monthDayView = (MonthDayView)dayView;
			if(dayInMonth >= 1 && dayInMonth <= lastDayInMonth) {
				monthDayView.setDayNumber(dayInMonth);			
				monthDayView.setEventCount(eventsCount[dayInMonth-1]);
				dayViews[dayInMonth] = dayView;				
			}
			else {				
				dayView.setEnabled(false);
			}
			// Passes the clicked view and the manager's shared Calendar, not a date of its own per
			// cell.
			dayView.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {						
					dateSelectEvt.doEvent(v, instance);
				}
			});
			calendarView.addView(dayView, generateDefaultLayoutParams());
        }	
		
		//Mark current day
		final Calendar now = CalendarHelper.getCalendar();
		// Today is highlighted only when the shown month and year match the current date.
		if (now.get(Calendar.MONTH) == instance.get(Calendar.MONTH) 
				&& now.get(Calendar.YEAR) == instance.get(Calendar.YEAR)) {				
			((MonthDayView)dayViews[now.get(Calendar.DAY_OF_MONTH)]).setDayAsCurrent(true);
		}
	}

	/**
	 * Weekday names are indexed by Calendar day constants 1 to 7, so the two loops rotate them to
	 * begin at firstDayOfWeek; with Monday (2) the order is 2 to 7, then 1.
	 */
	private void addDayNamesToCalendar(int firstDayOfWeek) {
        DateFormatSymbols symbols = new DateFormatSymbols();        
        String[] dayNames = symbols.getShortWeekdays();

        for (int i = firstDayOfWeek; i <= 7; i++) {
        	addDayNameToCalendar(dayNames[i]);
        }

        for (int i = 1; i < firstDayOfWeek; i++) {
        	addDayNameToCalendar(dayNames[i]);
        }
    }

	private void addDayNameToCalendar(String name) {
        View dayNameView = weekTitleViewFactory.create(calendarView.getContext());
        DayNameViewImpl weekTitleView = (DayNameViewImpl)dayNameView;
        weekTitleView.setDayName(name);
        calendarView.addView(dayNameView, generateDefaultLayoutParams());
    }
	
	public void setOnDateSelectEvent(CalendarEvents.OnDateSelectEvent evt) {
		 this.dateSelectEvt = evt;
    }
	
	// Get the relative position in a week
    private int getDayPosition(final int dayNumber, final int firstDayOfWeek) {        
        // Result runs 1 to 7 from firstDayOfWeek; Sunday (1) with Monday (2) first gives 0,
        // wrapped to 7.
        int result = dayNumber - firstDayOfWeek + 1;
        if (result < 1)
           result += 7;
        return result;
    }

    /**
     * day is 1-based; nothing happens before setup has built dayViews.
     */
    public void updateDayView(int day) {
        if (dayViews != null) {
            MonthDayView monthDayView = (MonthDayView)dayViews[day];
            monthDayView.setEventCount(eventsCount[day - 1]);
        }
    }

    /**
     * Fires the date-select listener as if the cell for this calendar's day of month were clicked,
     * passing that calendar.
     */
    public void setSelectedDay(Calendar calendar) {
        dateSelectEvt.doEvent(dayViews[calendar.get(Calendar.DAY_OF_MONTH)], calendar);
    }

}
