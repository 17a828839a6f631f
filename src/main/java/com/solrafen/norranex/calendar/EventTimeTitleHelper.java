/*
 * Builds the time caption for an event from labels and a date format fixed when its Builder
 * creates it. The private constructor means instances come only from Builder.create, which copies
 * the builder's values at that moment.
 */
package com.solrafen.norranex.calendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EventTimeTitleHelper {
    private EventTimeTitleHelper() {

    }

    String mStarts;
    String mEnds;
    String mAllDay;
    SimpleDateFormat mDateFormat;
    String mNoEvent;

    /**
     * With the default format, type 2 and a 9:05 start give "Starts at 9:05 AM", with a
     * non-breaking space before AM. start is read only by type 2 and the default case, and end
     * only by type 3 and the default case, so an unused one may be null.
     */
    public String getEventTitle(int type, Calendar start, Calendar end) {
        String timeTitle;
        // 1 = all day, 2 = start only, 3 = end only, anything else = start and end
        switch (type) {
            case 2:
                timeTitle = mStarts + " " + mDateFormat.format(start.getTime());
                break;
            case 3:
                timeTitle = mEnds + " " + mDateFormat.format(end.getTime());
                break;
            case 1:
                timeTitle = mAllDay;
                break;
            default:
                timeTitle = mDateFormat.format(start.getTime()) + "\n" + mDateFormat.format(end.getTime());
                break;
        }
        return timeTitle;
    }

    public String getNoEvent() {
        return mNoEvent;
    }

    public static class Builder {
        /**
         * Only noEvent and dateFormat have setters, so the all day, starts and ends labels always
         * keep these English defaults.
         */
        private String allDay = "All day";
        private String starts = "Starts at";
        private String ends = "Ends at";
        private String noEvent = "No event";
        /**
         * The non-breaking space keeps the AM/PM marker on the same line as the time; this default
         * keeps the JVM default time zone unless setDateFormat replaces it.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm\u00A0a");

        /**
         * Changes the time zone of the format passed in, so other code that shares that format
         * sees the change too.
         */
        public Builder setDateFormat(SimpleDateFormat dateFormat) {
            this.dateFormat = dateFormat;
            this.dateFormat.setTimeZone(CalendarHelper.getCalendar().getTimeZone());
            return this;
        }

        public SimpleDateFormat getDateFormat() {
            return dateFormat;
        }

        public Builder setNoEvent(String text) {
            this.noEvent = text;
            return this;
        }

        public String getNoEvent() {
            return noEvent;
        }

        public String getAllDay() {
            return allDay;
        }

        public String getStarts() {
            return starts;
        }

        public String getEnds() {
            return ends;
        }

        /**
         * Every helper built here holds this builder's SimpleDateFormat instance itself, and
         * SimpleDateFormat is not thread-safe.
         */
        public EventTimeTitleHelper create() {
            EventTimeTitleHelper ettHelper = new EventTimeTitleHelper();
            ettHelper.mAllDay = getAllDay();
            ettHelper.mStarts = getStarts();
            ettHelper.mEnds = getEnds();
            ettHelper.mNoEvent = getNoEvent();
            ettHelper.mDateFormat = getDateFormat();
            return ettHelper;
        }
    }
}
