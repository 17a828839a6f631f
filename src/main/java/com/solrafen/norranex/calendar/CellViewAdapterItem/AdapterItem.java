/*
 * Holds a title and a start and end time in epoch milliseconds, and writes them to a Parcel and
 * reads them back; the public constructor derives the end from the start, while the setters change
 * each field on its own.
 */
package com.solrafen.norranex.calendar.CellViewAdapterItem;

import android.os.Parcel;
import android.os.Parcelable;

import com.solrafen.norranex.calendar.CalendarHelper;

import java.util.Calendar;

public abstract class AdapterItem implements Parcelable {

	String mTitle;
	long mStartTimeMillis;
	long mEndTimeMillis;

	public AdapterItem(String title, long time) {
		mTitle = title;
		mStartTimeMillis = time;
		// The end time is taken from the Calendar that CalendarHelper.setEndOfDay returns for the
		// start's Calendar.
		mEndTimeMillis = CalendarHelper.setEndOfDay(CalendarHelper.getCalendar(mStartTimeMillis)).getTimeInMillis();
	}

	/**
	 * Reads the fields in the order writeToParcel writes them (title, start, end), so both must
	 * change together.
	 */
	AdapterItem(Parcel source) {
		mTitle = source.readString();
		mStartTimeMillis = source.readLong();
		mEndTimeMillis = source.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mTitle);
		dest.writeLong(mStartTimeMillis);
		dest.writeLong(mEndTimeMillis);
	}

	public String getTitle() {
		return mTitle;
	}

	public Calendar getGroupStartTime(){
		return CalendarHelper.getCalendar(mStartTimeMillis);
	}

	public Calendar getGroupEndTime(){return CalendarHelper.getCalendar(mEndTimeMillis);}

	public void setTitle(String title) {
		mTitle = title;
	}

	/**
	 * Does not recompute mEndTimeMillis.
	 */
	public void setStartTime(long time) {
		mStartTimeMillis = time;
	}

	public long getStartTimeInMillis() {
		return mStartTimeMillis;
	}

	public Calendar getStartTime() {
		return CalendarHelper.getCalendar(mStartTimeMillis);
	}

	public void setEndTime(long time) {
		mEndTimeMillis = time;
	}

	public long getEndTimeInMillis() {
		return mEndTimeMillis;
	}

	public Calendar getEndTime() {
		return CalendarHelper.getCalendar(mEndTimeMillis);
	}



}
