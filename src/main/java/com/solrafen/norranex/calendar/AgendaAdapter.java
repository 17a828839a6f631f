/*
 * Holds a window of consecutive days, from mFirstDayMillis and mDaysCount long, and rebuilds one
 * EventGroup per day from the stored events whenever the window or the events change. Each day
 * takes a header row plus one row per item, so a row position is the sum over the groups before
 * it. Scrolling adds BLOCK_SIZE days at one end and drops days at the other to stay within
 * MAX_SIZE, reporting the removed and inserted row ranges. getPosition recentres the window on a
 * day it can't reach.
 */
package com.solrafen.norranex.calendar;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrafen.norranex.calendar.CalendarViewHolder.ContentViewHolder;
import com.solrafen.norranex.calendar.CalendarViewHolder.RowViewHolder;
import com.solrafen.norranex.calendar.CellViewAdapterItem.AdapterItem;
import com.solrafen.norranex.calendar.CellViewAdapterItem.EventGroup;
import com.solrafen.norranex.calendar.CellViewAdapterItem.EventItem;
import com.solrafen.norranex.calendar.CellViewAdapterItem.NoEventItem;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The agenda: a run of consecutive days, each with its events. The run starts around today, moves to a day
 * asked for with getPosition, and grows at its ends (append, prepend) as the agenda is scrolled.
 */
public class AgendaAdapter extends CalendarDataAdapter implements CellViewAdapter {

    /**
     * The number of days added at an end on each append or prepend, and the margin kept on each
     * side of a day the window is centred on.
     */
    private static final int BLOCK_SIZE = 14;
    private static final int MAX_SIZE = 92;

    private final EventTimeTitleHelper mTimeTitleHelper;
    private final ArrayList<EventItem> mEvents = new ArrayList<>();
    private long mFirstDayMillis;
    private int mDaysCount;

    public AgendaAdapter(Context context, EventTimeTitleHelper timeTitleHelper) {
        super(context);
        mTimeTitleHelper = timeTitleHelper;
        setDays(context, CalendarHelper.getCalendar().getTimeInMillis());
    }

    @Override
    public int getBlockSize() {
        return BLOCK_SIZE;
    }

    @Override
    public int getMaxSize() {
        return MAX_SIZE;
    }

    // the days from BLOCK_SIZE days before the given one to BLOCK_SIZE days after it
    private void setDays(Context context, long time) {
        // Centring on day D sets the first day to D minus 14 and the count to 29, so D sits at
        // index 14 with 14 days on each side.
        Calendar first = CalendarHelper.setStartOfDay(CalendarHelper.getCalendar(time));
        first.add(Calendar.DAY_OF_MONTH, -getBlockSize());
        mFirstDayMillis = first.getTimeInMillis();
        mDaysCount = 2 * getBlockSize() + 1;
        rebuildGroups(context);
    }

    private void rebuildGroups(Context context) {
        mEventGroups.clear();
        Calendar day = CalendarHelper.getCalendar(mFirstDayMillis);
        for (int i = 0; i < mDaysCount; i++) {
            EventGroup group = new EventGroup(context, day.getTimeInMillis());
            long dayStart = group.getStartTimeInMillis();
            long dayEnd = group.getEndTimeInMillis();
            // Every event is tested against every day, so an event that spans several days appears
            // in the group of each of them.
            for (EventItem event : mEvents) {
                if (BaseEventListAdapter.isInPeriod(event, dayStart, dayEnd)) {
                    group.appendItem(event);
                }
            }
            mEventGroups.addGroup(group);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private static long addDays(long dayMillis, int days) {
        Calendar day = CalendarHelper.getCalendar(dayMillis);
        // Calendar.add moves by calendar days, so the time of day stays the same across a 23- or
        // 25-hour day.
        day.add(Calendar.DAY_OF_MONTH, days);
        return day.getTimeInMillis();
    }

    // number of rows of the days [from, to)
    private int getRowCount(int from, int to) {
        int rows = 0;
        for (int i = from; i < to; i++) {
            // A day's rows are its header plus its items; days with 0, 2 and 1 items give 1 + 3 +
            // 2 = 6 rows.
            rows += 1 + mEventGroups.get(i).itemCount();
        }
        return rows;
    }

    @Override
    public void append(Context context) {
        int oldCount = getItemCount();
        // Starting from 29 days, appends give 43, 57, 71 and 85. The next gives 85 + 14 = 99,
        // which drops 7 to reach 92, and every later append drops 14.
        int droppedDays = Math.max(0, mDaysCount + getBlockSize() - getMaxSize());
        // Counted before rebuildGroups replaces the groups, because the old rows are the ones
        // being removed.
        int droppedRows = getRowCount(0, droppedDays);
        mFirstDayMillis = addDays(mFirstDayMillis, droppedDays);
        mDaysCount += getBlockSize() - droppedDays;
        rebuildGroups(context);

        if (droppedRows > 0) {
            notifyItemRangeRemoved(0, droppedRows);
        }
        // The removal is reported first, so the kept rows now start at 0 and the new days' rows
        // are inserted right after them.
        int keptRows = oldCount - droppedRows;
        notifyItemRangeInserted(keptRows, getItemCount() - keptRows);
    }

    @Override
    public void prepend(Context context) {
        int oldCount = getItemCount();
        int droppedDays = Math.max(0, mDaysCount + getBlockSize() - getMaxSize());
        // Here the dropped days are the last ones: the rows of the first mDaysCount minus
        // droppedDays days stay, and the rows after them are removed.
        int keptRows = getRowCount(0, mDaysCount - droppedDays);
        mFirstDayMillis = addDays(mFirstDayMillis, -getBlockSize());
        mDaysCount += getBlockSize() - droppedDays;
        rebuildGroups(context);

        if (oldCount > keptRows) {
            notifyItemRangeRemoved(keptRows, oldCount - keptRows);
        }
        // The new days come first, so their rows are inserted at 0; their count is the new total
        // less the kept rows.
        notifyItemRangeInserted(0, getItemCount() - keptRows);
    }

    /**
     * @return the row of the day's header; a day outside the run, or too near its end to be scrolled to the
     * top, starts a new run around it
     */
    @Override
    public int getPosition(Context context, long time) {
        long day = CalendarHelper.setStartOfDay(CalendarHelper.getCalendar(time)).getTimeInMillis();
        // Rounding absorbs days that are not exactly 24 hours long: 14 days that include a 23-hour
        // day give 13.96, rounded to 14.
        int index = (int) Math.round((day - mFirstDayMillis) / (double) DateUtils.DAY_IN_MILLIS);
        // A day in the last BLOCK_SIZE days, such as index 15 or later in a 29-day window, can't
        // be scrolled to the top. The window is therefore recentred, and the day lands at index
        // BLOCK_SIZE.
        if (index < 0 || index >= mDaysCount - getBlockSize()) {
            setDays(context, day);
            notifyDataSetChanged();
            index = getBlockSize();
        }
        return getRowCount(0, index);
    }

    @Override
    public int getItemHeader() {
        return R.layout.day_item_header;
    }

    @Override
    public View getItemContent(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.agenda_item_content, parent, false);
    }

    @Override
    void bindTime(EventItem event, ContentViewHolder holder) {
        if (event instanceof NoEventItem) {
            holder.getTextViewTitleOnly().setText(mTimeTitleHelper.getNoEvent());
            holder.getTextViewTime().setText("");
        } else {
            // The display type depends on the day bounds held by the holder, so one event can read
            // differently on each day it spans.
            int type = event.getDisplayType(holder.getGroupStartTime(), holder.getGroupEndTime());
            holder.getTextViewTime().setText(mTimeTitleHelper.getEventTitle(type, event.getStartTime(), event.getEndTime()));
        }
    }

    @Override
    protected void bindTitle(AdapterItem item, RowViewHolder holder) {
        ((TextView) holder.itemView).setText(item.getTitle());
    }

    /**
     * Keeps the event; it shows once the days are rebuilt (updateEventsDataSet).
     */
    @Override
    public void addEvent(EventItem event) {
        mEvents.add(event);
    }

    @Override
    public void clearEventList() {
        mEvents.clear();
    }

    @Override
    public void updateEventsDataSet() {
        // The stored events are regrouped after the base update, using the context the adapter was
        // built with.
        super.updateEventsDataSet();
        rebuildGroups(mContext);
    }
}
