package com.solrafen.norranex.calendar;

import com.solrafen.norranex.calendar.CellViewAdapterItem.EventItem;

/**
 * The adapter of a CellView: holds the events it shows.
 */
public interface CellViewAdapter {

    /**
     * Takes the events again from the event list adapter.
     */
    void updateEventsDataSet();

    void addEvent(EventItem event);

    void clearEventList();
}
