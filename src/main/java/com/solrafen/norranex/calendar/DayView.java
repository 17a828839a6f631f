/*
 * WeekView subclass that shows one day and registers itself as its own click, long-press and
 * empty-slot listeners. Event taps go out through onItemClickEvent, and long presses on events or
 * empty slots go through onItemChangeEvent. Month data comes from the DayAdapter through a
 * MonthLoader listener. setAdapter(DayAdapter) must run before notifyDataSetChanged, setColors or
 * any month load, because these use getAdapter() without a null check.
 */
package com.solrafen.norranex.calendar;

import android.content.Context;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.solrafen.norranex.calendar.CellViewAdapterItem.EventItem;
import com.solrafen.norranex.calendar.CellViewAdapterItem.NoEventItem;

import java.util.Calendar;
import java.util.List;

public class DayView extends WeekView implements CellView, WeekView.EmptyViewClickListener,
        WeekView.EmptyViewLongPressListener, WeekView.EventClickListener, WeekView.EventLongPressListener {

    public DayAdapter mAdapter;
    CalendarEvents.OnItemChangeEvent onItemChangeEvent = new CalendarEvents.OnItemChangeEvent();
    CalendarEvents.OnItemClickEvent onItemClickEvent = new CalendarEvents.OnItemClickEvent();
    MonthLoader.MonthChangeListener monthChangeListener;

    public DayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnEventClickListener(this);
        setEventLongPressListener(this);
        setEmptyViewClickListener(this);
        setEmptyViewLongPressListener(this);
        // Looks up the adapter at call time, so a later setAdapter takes effect without
        // registering again; the list is null when the adapter has no event list adapter.
        monthChangeListener = new MonthLoader.MonthChangeListener() {
            @Override
            public List<? extends EventItem> onMonthChange(int year, int month) {
                return getAdapter().getEventList(year, month);
            }
        };
        setMonthChangeListener(monthChangeListener);
    }

    public DayView(Context context) {
        this(context, null);
    }

    public DayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The list returned by the listener is not kept here; the view is then invalidated so it
     * redraws.
     */
    public void monthChanged(int year, int month) {
        monthChangeListener.onMonthChange(year, month);
        invalidate();
    }

    public DayAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {

    }

    /**
     * Null passes the check and clears the stored adapter.
     */
    public void setAdapter(DayAdapter adapter) {
        if (adapter != null && (!(adapter instanceof DayAdapter))) {
            throw new IllegalArgumentException("Adapter must be an instance of DayAdapter");
        }
        this.mAdapter = (DayAdapter) adapter;
        setAdapter((RecyclerView.Adapter) adapter);
    }

    public void setEventClickListener(CalendarListeners.OnItemClickListener listener) {
        onItemClickEvent.setOnItemClickEvent(listener);
    }

    public void setEventChangeListener(CalendarListeners.OnItemChangeListener listener) {
        onItemChangeEvent.setOnItemChangeEvent(listener);
    }

    /**
     * Event data is rebuilt first, then the adapter is notified, and only then does WeekView
     * refresh, so the refresh sees the updated data.
     */
    @Override
    public void notifyDataSetChanged() {
        getAdapter().updateEventsDataSet();
        getAdapter().notifyDataSetChanged();
        super.notifyDataSetChanged();
    }

    /**
     * colors needs at least two entries: index 0 becomes the default event color and index 1 the
     * selected one; with one entry the adapter has already taken the array before
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public void setColors(int[] colors) {
        getAdapter().setCalendarColors(colors);
        this.setDefaultEventColor(colors[0]);
        this.setSelectedEventColor(colors[1]);
    }

    @Override
    public void setSelectedDay(long dayMillis) {
        // currentDay is the inherited WeekView calendar; scrolling happens right after it moves.
        currentDay.setTimeInMillis(dayMillis);
        scrollToActive();
    }

    @Override
    public void onEventClick(EventItem event, RectF eventRect) {
        onItemClickEvent.doEvent(null, event);
    }

    @Override
    public void onEventLongPress(EventItem event, RectF eventRect) {
        onItemChangeEvent.doEvent(null, event);
    }

    @Override
    public void onEmptyViewClicked(Calendar time) {

    }

    @Override
    public void onEmptyViewLongPress(Calendar time) {
        // Reports a new item at the start of the pressed hour: a press at 14:37:12.500 has its
        // minute, second and millisecond zeroed, giving 14:00:00.000, wrapped in a NoEventItem
        // with an empty title.
        Calendar currentDayCalendar = CalendarHelper.getCalendar(time.getTimeInMillis());
        currentDayCalendar.set(Calendar.MINUTE, 0);
        currentDayCalendar.set(Calendar.SECOND, 0);
        currentDayCalendar.set(Calendar.MILLISECOND, 0);
        onItemChangeEvent.doEvent(null, new NoEventItem("", currentDayCalendar.getTimeInMillis()));
    }
}
