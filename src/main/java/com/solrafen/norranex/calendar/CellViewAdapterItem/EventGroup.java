/*
 * Holds the events of one day under a label built from its start time (weekday and date, no year)
 * and keeps them sorted as they are added. An empty day still counts as one row and returns a
 * placeholder item, so it shows a single row.
 */
package com.solrafen.norranex.calendar.CellViewAdapterItem;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Collections;

public class EventGroup extends AdapterItem {

	ArrayList<EventItem> evtItems = new ArrayList<>();

	public EventGroup(Context context, long aTimeMillis) {
		super(DateUtils.formatDateTime(context, aTimeMillis, DateUtils.FORMAT_SHOW_WEEKDAY
				| DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE), aTimeMillis);
	}

	private EventGroup(Parcel source) {
		super(source);
		// Reads in the same order writeToParcel writes: base fields first, then the event list.
		source.readTypedList(evtItems, EventItem.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeTypedList(evtItems);
	}

	public void clear(){
		evtItems.clear();
	}

	public int itemCount(){
		int count = evtItems.size();
		// An empty group reports one row so its placeholder can be shown.
		return count == 0 ? 1 : count;
	}



	public void appendItem(EventItem aEventItem) {
		evtItems.add( aEventItem );
		// Sorting after every append keeps list indices in display order for getItem.
		Collections.sort(evtItems);
	}

	public EventItem getItem(int i){
		// Any index past the end returns a new NoEventItem at the group's start time instead of
		// throwing.
		return evtItems.size() == 0 || evtItems.size() <= i ? new NoEventItem(null, mStartTimeMillis) : evtItems.get(i);
	}


	public static Parcelable.Creator<EventGroup> CREATOR = new Parcelable.Creator<EventGroup>() {
		@Override
		public EventGroup createFromParcel(Parcel source) {
			return new EventGroup(source);
		}

		@Override
		public EventGroup[] newArray(int size) {
			return new EventGroup[size];
		}
	};
}
