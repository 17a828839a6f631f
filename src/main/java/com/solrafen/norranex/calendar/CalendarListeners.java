package com.solrafen.norranex.calendar;

import android.view.View;

import com.solrafen.norranex.calendar.CellViewAdapterItem.EventItem;

import java.util.Calendar;

/**
 * Listeners of the calendar views and dialogs.
 */
public class CalendarListeners {

    /**
     * A day of a month page was selected; the calendar holds the page's month.
     */
    public interface OnDateSelectListener {
        void onEvent(View v, Calendar instance);
    }

    /**
     * The month pager moved; delta is the number of months from the month it was opened on.
     */
    public interface OnMonthChangeListener {
        void onEvent(int delta);
    }

    /**
     * An event (or an empty day, as a NoEventItem) was clicked.
     */
    public interface OnItemClickListener {
        void onEvent(View v, EventItem eventItem);
    }

    /**
     * An event (or an empty day or hour, as a NoEventItem) is to be changed (long press).
     */
    public interface OnItemChangeListener {
        void onEvent(View v, EventItem eventItem);
    }

    /**
     * Choice made in the SelectActionDialog.
     */
    public interface OnActionSelectListener {
        void onEditSelected();

        void onDeleteSelected();
    }

    /**
     * Result of the AddEventDialog.
     */
    public interface OnEditEventListener {
        void onSave(String title, String description, long timeInMillisStart, long timeInMillisEnd);

        void onCancel(String title, String description, long timeInMillisStart, long timeInMillisEnd);

        void onDelete();
    }
}
