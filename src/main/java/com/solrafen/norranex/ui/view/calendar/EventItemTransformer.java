/*
 * Converts data-source rows into calendar EventItems and builds the date-range filters used to
 * query those rows. An instance reads four field ids (title, description, start, end) from a
 * CalendarButton, and transform uses them to pull values out of a row. The static helpers match an
 * EventItem back to its row by comparing the event id with the row's primary key. The WhereItem
 * builders create a temporary transformer only to reach the start and end field ids.
 */
package com.solrafen.norranex.ui.view.calendar;

import com.solrafen.norranex.calendar.CellViewAdapterItem.EventItem;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.CalendarButton;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.view.advanced.list.presenter.DataSourceDataProvider;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.values.SValue;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EventItemTransformer {
    private final String titleField;
    private final String descField;
    private final String startTimeField;
    private final String endTimeField;

    public EventItemTransformer(CalendarButton control) {
        this.titleField = control.getEventTitleFieldId();
        this.descField = control.getEventDescFieldId();
        this.startTimeField = control.getEventStartFieldId();
        this.endTimeField = control.getEventEndFieldId();
    }

    /**
     * Returns null when the row's primary key is blank or either time text is blank, so callers
     * must expect rows that produce no event.
     */
    public EventItem transform(DatasourceItem datasourceItem) {
        EventItem eventItem = null;
        String primaryKey = datasourceItem.getPrimaryKey();
        if (StringUtils.isNotBlank(primaryKey)) {
            Map<String, SValue> values = datasourceItem.getValues();
            String title = values.get(titleField).getTextValue();
            // A null description field id gives an empty description instead of a map lookup.
            String descText = descField!=null? values.get(descField).getTextValue():"";
            String startTimeText = values.get(startTimeField).getTextValue();
            String endTimeText = values.get(endTimeField).getTextValue();
            if (StringUtils.isNotBlank(startTimeText) && StringUtils.isNotBlank(endTimeText)) {
                // Both times are parsed as local "datetime" strings and stored as epoch
                // milliseconds.
                long startTime = DateTimeUtils.localStringToDate(startTimeText, "datetime").getTime();
                long endTime = DateTimeUtils.localStringToDate(endTimeText, "datetime").getTime();

                eventItem = new EventItem(title, descText, startTime, endTime);
                // The primary key must be a decimal integer, or parseInt throws
                // NumberFormatException.
                eventItem.setId(Integer.parseInt(primaryKey));
            }
        }
        return eventItem;
    }

    public static boolean isSameKey(DatasourceItem dsItem, EventItem eventItem) {
        // The id is compared as its decimal string, so id 42 matches key "42" but not "042". A
        // null on either side gives false.
        return dsItem != null && eventItem != null && Long.toString(eventItem.getId()).equals(dsItem.getPrimaryKey());
    }

    /**
     * Linear scan that returns the first row whose key matches, or null if none does.
     */
    public static DatasourceItem findItem(EventItem item, DataSourceDataProvider dataProvider) {
        DatasourceItem foundItem = null;
        List<DatasourceItem> items = dataProvider.getItems();
        for (DatasourceItem datasourceItem : items) {
            if (isSameKey(datasourceItem, item)) {
                foundItem = datasourceItem;
                break;
            }
        }
        return foundItem;
    }

    /**
     * Same scan as findItem but returns the index, or -1 when nothing matches.
     */
    public static int findPosition(EventItem item, DataSourceDataProvider dataProvider) {
        int foundIndex = -1;
        List<DatasourceItem> items = dataProvider.getItems();
        for (int index = 0, size = items.size(); index < size; index++) {
            DatasourceItem datasourceItem = items.get(index);
            if (isSameKey(datasourceItem, item)) {
                foundIndex = index;
                break;
            }
        }
        return foundIndex;
    }

    /**
     * Builds the filter "start field >= start", with start formatted from local time to UTC.
     */
    public static WhereItem getStartWhereItem(CalendarButton calendarControl, Calendar start) {
        EventItemTransformer eventItemTransformer = new EventItemTransformer(calendarControl);

        DataField startFieldProp = new DataField();
        startFieldProp.setId(eventItemTransformer.startTimeField);
        startFieldProp.setName(eventItemTransformer.startTimeField);
        startFieldProp.setFieldType("datetime");
        String startString = DateTimeUtils.formatLocalDateTimeToUTC(DataType.DATETIME, start.getTime());
        // "AND" is the connector that joins this condition to the others.
        WhereItem startWhereItem = new WhereItem(startFieldProp, AdvancedSearchCondition.GREATER_OR_EQUAL, startString, "AND");
        return startWhereItem;
    }

    /**
     * Builds "end field <= end". When used with the start filter, only events whose start and end
     * both fall inside the range are kept.
     */
    public static WhereItem getStopWhereItem(CalendarButton calendarControl, Calendar end) {
        EventItemTransformer eventItemTransformer = new EventItemTransformer(calendarControl);

        DataField endFieldProp = new DataField();
        endFieldProp.setId(eventItemTransformer.endTimeField);
        endFieldProp.setName(eventItemTransformer.endTimeField);
        endFieldProp.setFieldType("datetime");
        String endString = DateTimeUtils.formatLocalDateTimeToUTC(DataType.DATETIME, end.getTime());
        WhereItem stopWhereItem = new WhereItem(endFieldProp, AdvancedSearchCondition.LESS_OR_EQUAL, endString, "AND");
        return stopWhereItem;
    }
}
