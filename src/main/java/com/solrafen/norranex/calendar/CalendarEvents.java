/*
 * Each nested class holds at most one listener, which its setter replaces (null clears it). Its
 * doEvent passes the arguments on to that listener, or does nothing when none is set. Views and
 * adapters can therefore keep one holder object and fire it without checks, while the listener
 * behind it can be set or changed at any time, before or after the holder is handed out.
 */
package com.solrafen.norranex.calendar;

import android.view.View;

import com.solrafen.norranex.calendar.CellViewAdapterItem.EventItem;

import java.util.Calendar;

/**
 * Holders of one listener each; a view fires its event through doEvent whether a listener is set or not.
 */
public class CalendarEvents {

    public static class OnDateSelectEvent {
        private CalendarListeners.OnDateSelectListener listener;

        public void setOnDateSelectListener(CalendarListeners.OnDateSelectListener listener) {
            this.listener = listener;
        }

        public void doEvent(View v, Calendar instance) {
            if (listener != null) {
                listener.onEvent(v, instance);
            }
        }
    }

    public static class OnMonthChangeEvent {
        private CalendarListeners.OnMonthChangeListener listener;

        public void setOnMonthChangeListener(CalendarListeners.OnMonthChangeListener listener) {
            this.listener = listener;
        }

        public void doEvent(int delta) {
            if (listener != null) {
                listener.onEvent(delta);
            }
        }
    }

    /**
     * AgendaView passes its single instance of this holder, and of OnItemChangeEvent, to its
     * adapter, so rows bound earlier still reach a listener set later.
     */
    public static class OnItemClickEvent {
        private CalendarListeners.OnItemClickListener listener;

        public void setOnItemClickEvent(CalendarListeners.OnItemClickListener listener) {
            this.listener = listener;
        }

        public void doEvent(View v, EventItem eventItem) {
            if (listener != null) {
                listener.onEvent(v, eventItem);
            }
        }
    }

    public static class OnItemChangeEvent {
        private CalendarListeners.OnItemChangeListener listener;

        public void setOnItemChangeEvent(CalendarListeners.OnItemChangeListener listener) {
            this.listener = listener;
        }

        public void doEvent(View v, EventItem eventItem) {
            if (listener != null) {
                listener.onEvent(v, eventItem);
            }
        }
    }
}
