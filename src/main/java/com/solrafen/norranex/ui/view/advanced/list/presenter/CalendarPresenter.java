/*
 * Shows data-source rows as calendar events one month at a time, building on the generic
 * advanced-list presenter. A single mutable targetMonth, first set from the control's selected
 * time, drives both the pager and the query: each load adds a month-range filter, and a month
 * change drops that month's cached rows before paging again. Add and update turn an event into a
 * map keyed by the control's field ids, send it through the interactor on the io scheduler, and
 * report back on the main thread to the wrapped calendar view. Selection and deletion map an event
 * back to its data-source row.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.calendar.CalendarHelper;
import com.solrafen.norranex.calendar.CellViewAdapterItem.EventItem;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.CalendarButton;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.AddDataQuery;
import com.solrafen.norranex.database.query.DataSourceAddResult;
import com.solrafen.norranex.database.query.DataSourceUpdateResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.database.query.UpdateDataQuery;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.view.calendar.EventItemTransformer;
import com.solrafen.norranex.ui.view.calendar.SCalendarView;
import com.solrafen.norranex.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class CalendarPresenter extends AdvancedListPresenterImpl {

    private static final String TAG = CalendarPresenter.class.getSimpleName();
    /**
     * Shared month state, changed in place by onMonthChanged and handed as the same instance to
     * the pager and to getTargetMonth callers.
     */
    private Calendar targetMonth;

    public CalendarPresenter(CalendarButton control, DatasourceItem parentDatasourceItem, DataSourceDataProvider dataProvider, DataLoader dataLoader, NewNorranexRequestor networkClient, CalendarDataPager dataPager, DataSourceInteractor dataSourceInteractor) {
        super(control, parentDatasourceItem, dataProvider,dataLoader, networkClient, dataPager, dataSourceInteractor);

        // Built from the control's selected time in milliseconds, so the first load covers the
        // month the control shows.
        targetMonth = CalendarHelper.getCalendar(control.getSelectedTimeCalendar().getTimeInMillis());
    }

    @Override
    public void selectAll(boolean fromControl) {
        super.selectAll(fromControl);
    }

    @Override
    public void clearSelection() {
        super.clearSelection();
    }

    /**
     * Looks up the row behind the event and flips its checked state in the base presenter's check
     * manager.
     */
    public void toggleSelect(EventItem item) {
        DatasourceItem dataSourceItem = findItem(item);

        CheckManager<DatasourceItem> checkManager = getCheckManager();
        boolean checked = checkManager.isItemChecked(dataSourceItem);
        checkManager.setItemChecked(dataSourceItem, !checked);
    }

    /**
     * Linear scan matching the row's primary key text against the event id as a decimal string, so
     * id 42 matches "42" but not "042"; stops at the first match, and does nothing when no row
     * matches.
     */
    public void deleteItem(EventItem item) {
        DataSourceDataProvider dataProvider = getDataProvider();
        for (int i = 0; i < dataProvider.getCount(); i++) {
            DatasourceItem dataItem  = dataProvider.getItem(i);
            if (dataItem.getPrimaryKey().equals(Long.toString(item.getId()))) {
                deleteItem(i);
                break;
            }
        }
    }

    public void addItem(final EventItem eventItem) {
        final CalendarButton control = (CalendarButton) getControl();

        // Start and end are converted from local milliseconds to UTC "datetime" strings before
        // being sent.
        String startTime = DateTimeUtils.formatLocalDateTimeToUTC("datetime", eventItem.getStartTime().getTime());
        String stopTime = DateTimeUtils.formatLocalDateTimeToUTC("datetime", eventItem.getEndTime().getTime());

        HashMap<String, String> values = new HashMap<>();
        values.put(control.getEventTitleFieldId(), eventItem.getTitle());
        // The description field is optional in the control's config and is only sent when one is
        // configured.
        if (control.getEventDescFieldId() != null)
            values.put(control.getEventDescFieldId(), eventItem.getDescription());
        values.put(control.getEventStartFieldId(), startTime);
        values.put(control.getEventEndFieldId(), stopTime);

        AddDataQuery addDataQuery = AddDataQuery.create(control.getDataSourceId(), values);
        // The request runs on the io scheduler, while the callbacks run on the Android main thread
        // because they touch the view.
        dataSourceInteractor.addItem(addDataQuery)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<DataSourceAddResult>() {
                    @Override
                    public void call(DataSourceAddResult dataSourceAddResult) {
                        if (!dataSourceAddResult.isSuccess()) {
                            view.showToast("Delete item failed");
                        } else {
                            // The server-assigned key is parsed as an int and written back to the
                            // event before the view is notified, so later lookups by id can find
                            // this row; a non-numeric key makes parseInt throw.
                            eventItem.setId(Integer.parseInt(dataSourceAddResult.getNorranexPrimaryKey()));
                            onEventItemAdded(eventItem);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        view.showToast("Add item failed");
                    }
                });
    }

    /**
     * Casts the wrapped view to SCalendarView; it serves as the success callback for both add and
     * update.
     */
    private void onEventItemAdded(EventItem event) {
        SCalendarView calendarView = (SCalendarView) getView().getWrappedView();
        calendarView.onItemCreatedUpdated(event);
    }

    public void updateItem(final EventItem eventItem) {
        final CalendarButton control = (CalendarButton) getControl();

        String startTime = DateTimeUtils.formatLocalDateTimeToUTC("datetime", eventItem.getStartTime().getTime());
        String stopTime = DateTimeUtils.formatLocalDateTimeToUTC("datetime", eventItem.getEndTime().getTime());

        HashMap<String, String> values = new HashMap<>();
        values.put(control.getEventTitleFieldId(), eventItem.getTitle());
        if (control.getEventDescFieldId() != null)
            values.put(control.getEventDescFieldId(), eventItem.getDescription());
        values.put(control.getEventStartFieldId(), startTime);
        values.put(control.getEventEndFieldId(), stopTime);

        // Addresses the row by the event's id as a string, with the same field map that addItem
        // builds.
        UpdateDataQuery updateDataQuery = UpdateDataQuery.create(control.getDataSourceId(), String.valueOf(eventItem.getId()), values);
        dataSourceInteractor.updateItem(updateDataQuery)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<DataSourceUpdateResult>() {
                    @Override
                    public void call(DataSourceUpdateResult dataSourceUpdateResult) {
                        if (!dataSourceUpdateResult.isSuccess()) {
                            view.showToast("Delete item failed");
                        } else {
                            onEventItemAdded(eventItem);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        view.showToast("Add item failed");
                    }
                });

    }

    /**
     * Delegates to EventItemTransformer, which matches the event against the current provider's
     * rows.
     */
    private DatasourceItem findItem(final EventItem item) {
        return EventItemTransformer.findItem(item, getDataProvider());
    }

    @Override
    protected void load(SelectDataQuery query) {
        // Runs for every query, so the base loader only ever fetches events inside targetMonth.
        addMonthSelectionClouse(query, this.targetMonth, (CalendarButton) getControl());
        super.load(query);
    }

    // Wraps any existing conditions in brackets and ANDs them with the month's start/stop range.
    private static void addMonthSelectionClouse(SelectDataQuery searchQuery, Calendar selectedMonth, CalendarButton control) {
        WhereItem startWhere = EventItemTransformer.getStartWhereItem(control, DateTimeUtils.getFirstSecondOfMonth(selectedMonth));
        WhereItem stopWhere = EventItemTransformer.getStopWhereItem(control, DateTimeUtils.getLastSecondOfMonth(selectedMonth));

        List<WhereItem> startEndClouse = Arrays.asList(
                startWhere,
                stopWhere
        );

        // When existing conditions A and B are present, this list is changed in place into "( ( A
        // B ) start stop )"; with none, a new list becomes "( start stop )".
        List<WhereItem> whereItems = searchQuery.getParentWhereItems();
        if (whereItems == null || whereItems.isEmpty()) {
            whereItems = new ArrayList<>();
        } else {
            whereItems.add(0, SelectDataQuery.makeBracket(AdvancedSearchCondition.LEFT_BRACKET, "AND"));
            whereItems.add(SelectDataQuery.makeBracket(AdvancedSearchCondition.RIGHT_BRACKET, "AND"));
        }
        // This outer bracket is added in both cases, so the month range is always grouped with
        // whatever came before it.
        whereItems.add(0, SelectDataQuery.makeBracket(AdvancedSearchCondition.LEFT_BRACKET, "AND"));
        whereItems.addAll(startEndClouse);
        whereItems.add(SelectDataQuery.makeBracket(AdvancedSearchCondition.RIGHT_BRACKET, "AND"));
        searchQuery.setWhereItems(whereItems);
    }

    public void onMonthChanged(int month, int year) {
        // Reloads only when the month or year actually differs, so repeated calls for the shown
        // month do nothing.
        if (targetMonth.get(Calendar.YEAR) != year || targetMonth.get(Calendar.MONTH) != month) {
            // Moving to day 1 first stops a lenient roll-over, for example from January 31 to a
            // nonexistent February 31 that would become March 3 in a non-leap year.
            targetMonth.set(Calendar.DAY_OF_MONTH, 1);
            targetMonth.set(Calendar.MONTH, month);
            targetMonth.set(Calendar.YEAR, year);
            loadMore();
        }
    }

    /**
     * Points the pager at targetMonth and clears that month's cached rows before paging, so
     * re-fetched rows replace the old ones instead of being added twice.
     */
    @Override
    protected void loadMore() {
        ((CalendarDataPager) this.dataPager).setMonthToLoad(targetMonth);
        this.getDataProvider().removeItemsForMonth(targetMonth);
        super.loadMore();
    }

    /**
     * Returns the live instance, not a copy, so callers that change it also change the presenter's
     * month.
     */
    public Calendar getTargetMonth() {
        return targetMonth;
    }

    /**
     * Narrows the provider type for the month-aware calls; the cast fails if the base presenter
     * holds a different provider type.
     */
    @Override
    public CalendarDataSourceDataProvider getDataProvider() {
        return (CalendarDataSourceDataProvider) super.getDataProvider();
    }
}
