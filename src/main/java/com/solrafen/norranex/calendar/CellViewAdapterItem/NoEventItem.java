package com.solrafen.norranex.calendar.CellViewAdapterItem;

/**
 * Stands for "no event" in a day (or an hour) of a calendar view: an empty agenda day shows it, and a
 * long press on an empty place hands it over as the time of a new event.
 */
public class NoEventItem extends EventItem {

    public NoEventItem(String title, long time) {
        super(title, time);
    }
}
