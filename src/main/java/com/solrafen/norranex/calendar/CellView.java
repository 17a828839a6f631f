package com.solrafen.norranex.calendar;

/**
 * A view that shows the events of the selected day (the agenda or the day view).
 */
public interface CellView {

    /**
     * Reloads the events from the view's adapter and redraws.
     */
    void notifyDataSetChanged();

    /**
     * Shows the given day (and time of day).
     */
    void setSelectedDay(long dayMillis);
}
