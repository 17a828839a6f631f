/*
 * Contract for the source of events grouped by month: counts, single items and whole month lists.
 * DayAdapter calls only getEventList.
 */
package com.solrafen.norranex.calendar;

import com.solrafen.norranex.calendar.CellViewAdapterItem.EventItem;

import java.util.ArrayList;

public interface EventListAdapter {

    public int[] getMonthEventsCount(int year, int month);

    public int getCount();

    public EventItem getItem(int position);

    public ArrayList<EventItem> getEventList(int year, int month);
}
