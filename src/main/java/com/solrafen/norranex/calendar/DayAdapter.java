/*
 * Adapter for a single-day calendar view that keeps its own list of events and answers month
 * lookups by forwarding them to the event list adapter it inherits from CalendarDataAdapter.
 * DayView holds it, calls getEventList from its month change listener and passes colors through
 * setCalendarColors.
 */
package com.solrafen.norranex.calendar;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.norranex.calendar.CalendarViewHolder.ContentViewHolder;
import com.solrafen.norranex.calendar.CalendarViewHolder.RowViewHolder;
import com.solrafen.norranex.calendar.CellViewAdapterItem.AdapterItem;
import com.solrafen.norranex.calendar.CellViewAdapterItem.EventItem;

import java.util.ArrayList;

public class DayAdapter extends CalendarDataAdapter implements CellViewAdapter {
	/**
	 * Filled by addEvent in call order, with duplicates kept, and emptied by clearEventList.
	 */
	private ArrayList<EventItem> mEvents = new ArrayList<EventItem>();
	
	public DayAdapter(Context context) {
		super(context);
	}

	@Override
	public int getBlockSize() {
		return 24;
	}

	@Override
	public int getMaxSize() {
		return 24;
	}

	@Override
	public void append(Context context) {
	}

	@Override
	public void prepend(Context context) {
	}

	@Override
	public int getPosition(Context context, long time) {
		// Returns -1 for every time, so callers never get a position from this adapter.
		return -1;
	}

	@Override
	public int getItemHeader() {
		return R.layout.day_item_header;
	}

	@Override
	public View getItemContent(ViewGroup parent) {
		return new DayEventView(parent.getContext());
	}

	@Override
	void bindTime(EventItem event, ContentViewHolder holder) {
	}

	@Override
	protected void bindTitle(AdapterItem item, RowViewHolder holder) {
	}

	@Override
	public void addEvent(EventItem event) {
		mEvents.add(event);
	}

	@Override
	public void clearEventList() {
		mEvents.clear();
	}

	/**
	 * Returns null, after a debug log, when no event list adapter is set; otherwise passes year
	 * and month through unchanged and returns that adapter's list.
	 */
	public ArrayList<EventItem> getEventList(int year, int month) {
		ArrayList<EventItem> events = null;
		if (eventListAdapter == null) {
			Log.d("Calendar list adapter",
					"Need to set event list adapter");
		} else {
			events = eventListAdapter.getEventList(year, month);
		}
		return events;
	}

	/**
	 * DayView.setColors calls this before it takes its own default and selected colors from the
	 * same array.
	 */
	public void setCalendarColors(int[] colors) {
		super.setCalendarColors(colors);
	}

}
