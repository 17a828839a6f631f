/*
 * Contract for one cell of a month grid: its day number, selected and current-day flags, and the
 * number of events it marks.
 */
package com.solrafen.norranex.calendar;

/**
 * Interface for month day view
 * 
 */
public interface MonthDayView {

	int getDayNumber();

	void setDayNumber(int day);

	void setDayChecked(boolean isChecked);

	void setDayAsCurrent(boolean isChecked);

	void setEventCount(int eventsCount);
}
