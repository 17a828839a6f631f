/*
 * Holds loaded calendar items in the inherited availableItems list and can drop every item whose
 * event start falls in a given month and year. Items are matched by their start value alone, so an
 * event's end plays no part in removal.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.config.controls.CalendarButton;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.values.SCalendarValue;
import com.solrafen.norranex.values.SValue;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

public class CalendarDataSourceDataProvider extends DataSourceDataProvider {

    private final String eventEndFieldId;
    private final String eventStartFieldId;
    private final CalendarButton control;

    public CalendarDataSourceDataProvider(CalendarButton calendarControl) {
        super();
        control = calendarControl;
        eventStartFieldId = control.getEventStartFieldId();
        eventEndFieldId = control.getEventEndFieldId();
    }

    /**
     * The iterator's remove lets the list shrink while it is walked. For a calendar in March,
     * MONTH is 2, and only items whose start has the same year and MONTH 2 are removed, so March
     * of another year stays.
     */
    public void removeItemsForMonth(Calendar calendar) {
        //Here we remove all items with the same month & year as we're switching to:
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);

        Iterator<DatasourceItem> iterator = availableItems.iterator();
        while (iterator.hasNext()) {
            DatasourceItem next = iterator.next();
            Map<String, SValue> values = next.getValues();

            // Each item must hold an SCalendarValue under the start field id, because both the
            // cast and getCalendar rely on it.
            SCalendarValue sValue = (SCalendarValue) values.get(eventStartFieldId);

            Calendar startDate = sValue.getCalendar();

            if (startDate.get(Calendar.YEAR) == year && startDate.get(Calendar.MONTH) == month) {
                iterator.remove();
            }

        }
    }
}
