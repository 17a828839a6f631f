/*
 * Describes one calendar event with an id, a calendar id, a description, a color, a selection flag
 * and an all-day flag. The all-day flag is worked out by CalendarHelper from the start and end
 * times and is recomputed whenever either time is set. getDisplayType sorts the event against a
 * shown time window into one of four display codes. Parcelling writes the id, calendar id, start,
 * end and all-day flag after the base fields, and the parcel constructor reads them back in the
 * same order.
 */
package com.solrafen.norranex.calendar.CellViewAdapterItem;

import android.os.Parcel;
import android.os.Parcelable;

import com.solrafen.norranex.calendar.CalendarHelper;

public class EventItem extends AdapterItem implements Comparable {

	private long mId;
	private String mDesc;
	private boolean mIsAllDay;
	private int mColor = 0;//default color is transparent.
	private long mCalendarId;
	private boolean selected = false;

	/**
	 * The read order has to match writeToParcel exactly, or every field after the mismatch is read
	 * into the wrong place.
	 */
	EventItem(Parcel source) {
		super(source);
		mId = source.readLong();
		mCalendarId = source.readLong();
		mStartTimeMillis = source.readLong();
		mEndTimeMillis = source.readLong();
		mIsAllDay = source.readInt() == 1;
	}
	/**
	 * Takes only a start time. No end time or description is assigned here.
	 */
	public EventItem(String title, long time) {
		super(title, time);
		mStartTimeMillis = time;
	}

	public EventItem(String title, String desc, long startTime, long endTime) {
		super(title, startTime);
		mStartTimeMillis = startTime;
		mEndTimeMillis = endTime;
		mDesc = desc;
		mIsAllDay = isAllDay();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(mId);
		dest.writeLong(mCalendarId);
		dest.writeLong(mStartTimeMillis);
		dest.writeLong(mEndTimeMillis);
		dest.writeInt(mIsAllDay ? 1 : 0);
	}

	/**
	 * Returns 1 when both window bounds fall inside the event. Returns 3 when the event starts
	 * before the window and ends inside it, and 2 when it starts inside the window and ends after
	 * it. An all-day event that matches none of these also returns 1, and every other case returns
	 * 0. Example: with window 10:00–11:00 and event 9:00–10:30, 11:00 is not inside the event, so
	 * the first test fails. The event starts at 9:00, before 10:00, and ends at 10:30, inside the
	 * window, so the result is 3.
	 */
	public int getDisplayType(long timeStart, long timeEnd){
		int type = 0;//if calendar starts and ends outside of event time

		if(CalendarHelper.isInPeriod(timeStart, mStartTimeMillis, mEndTimeMillis) && CalendarHelper.isInPeriod(timeEnd, mStartTimeMillis, mEndTimeMillis)){
			type = 1;//display only content
		}else {
			long startTime = getStartTimeInMillis();
			long endTime = getEndTimeInMillis();
			if (startTime < timeStart && CalendarHelper.isInPeriod(endTime, timeStart, timeEnd)) {
				type = 3;//display Title on start partial
			} else if (endTime > timeEnd && CalendarHelper.isInPeriod(startTime, timeStart, timeEnd)) {
				type = 2;//display Title on end partial
			} else if (mIsAllDay) {
				type = 1;//display only content
			}
		}

		return type;
	}

	/**
	 * Depends on the current start and end, so the setters below call it after each change.
	 */
	public boolean isAllDay(){
		return CalendarHelper.isAllDay(mStartTimeMillis, mEndTimeMillis);
	}

	@Override
	public void setStartTime(long time) {
		super.setStartTime(time);
		mIsAllDay =isAllDay();
	}

	@Override
	public void setEndTime(long time) {
		super.setEndTime(time);
		mIsAllDay = isAllDay();
	}

	public void setDescription(String desc) {
		mDesc = desc;
	}

	public String getDescription() {
		return mDesc;
	}

	public void setId(long id) {
		mId = id;
	}

	public long getId() {
		return mId;
	}

	public void setColor(int color){
		mColor = color;
	}

	public int getColor(){
		return mColor;
	}

	/**
	 * Long.signum turns the long difference into -1, 0 or 1, which avoids the truncation that
	 * casting it to int would cause. Passing anything that is not an EventItem throws
	 * ClassCastException.
	 */
	@Override
	public int compareTo(Object another) {
		EventItem ei = (EventItem)another;
		long res = getStartTimeInMillis() - ei.getStartTimeInMillis();
		return Long.signum(res);
	}


	public static Parcelable.Creator<EventItem> CREATOR = new Parcelable.Creator<EventItem>() {
		@Override
		public EventItem createFromParcel(Parcel source) {
			return new EventItem(source);
		}

		@Override
		public EventItem[] newArray(int size) {
			return new EventItem[size];
		}
	};

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
