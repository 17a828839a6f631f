/*
 * Pages a data source one calendar month at a time, with the month chosen through setMonthToLoad.
 * transformQueryForNextPage fixes the page size at 100 and moves a query that sits before its
 * first page to its first row. It also rewrites the values of existing filters on the control's
 * event start and end fields to the first and last second of that month. setMonthToLoad must
 * therefore be called before a query is transformed.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.CalendarButton;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.ui.view.calendar.EventItemTransformer;
import com.solrafen.norranex.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import rx.Observable;

public class CalendarDataPager extends DataSourceDataPager {
    /**
     * Month whose bounds replace the filter values; it stays null until setMonthToLoad is called.
     */
    private Calendar month;
    private final CalendarButton calendarControl;
    /**
     * Field ids are read once from the control and compared against each filter's field id.
     */
    private final String startFieldId;
    private final String endFieldId;

    public CalendarDataPager(DataSourceInteractor interactor, CalendarButton calendarControl) {
        super(interactor);
        this.calendarControl = calendarControl;
        this.startFieldId = this.calendarControl.getEventStartFieldId();
        this.endFieldId = this.calendarControl.getEventEndFieldId();
    }

    public void setMonthToLoad(Calendar month) {
        this.month = month;
    }


    @Override
    public boolean hasNextPage() {
        // Always true: the end of a month's data is not tracked by this pager.
        return true;
    }

    @Override
    public Observable<List<DatasourceItem>> nextPage() {
        return super.nextPage();
    }

    @Override
    public SelectDataQuery transformQueryForNextPage(SelectDataQuery query) {
        //FIXME: We use existed query filter, but replaces values for month filter.
        query.setPageSize(100);
        // reset() leaves the query before the first page; each month is read from its first page
        if (query.getStart() < 0) {
            query.setStart(0);
        }
        List<WhereItem> whereItems = query.getParentWhereItems();
        // A null filter list becomes an empty one, so the scan is skipped and only the page size
        // and start are adjusted.
        if (whereItems == null) {
            whereItems = new ArrayList<>();
        }
        if (!whereItems.isEmpty()) {
            // found counts rewritten start and end filters; once it reaches 2, the loop ends at
            // the next filter on another field.
            int found = 0;
            for (WhereItem whereItem : whereItems) {
                DataField dataField = whereItem.getField();
                if (dataField != null) {
                    String fieldId = dataField.getId();
                    if (startFieldId.equals(fieldId)) {
                        // Only the "single" variable is replaced, taking the value
                        // EventItemTransformer builds for the month's first second, so the
                        // filter's field and operator stay as configured.
                        whereItem.setQueryVarValue("single", EventItemTransformer.getStartWhereItem(calendarControl, DateTimeUtils.getFirstSecondOfMonth(month)).getQuerySingleVarValue());
                        found++;
                    } else if (endFieldId.equals(fieldId)) {
                        // The end filter gets the value built for the last second of the same
                        // month.
                        whereItem.setQueryVarValue("single", EventItemTransformer.getStopWhereItem(calendarControl, DateTimeUtils.getLastSecondOfMonth(month)).getQuerySingleVarValue());
                        found++;
                    } else if (found == 2) {
                        return query;
                    }
                }
            }
        }
        return query;
    }

}
