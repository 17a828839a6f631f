/*
 * Shows a calendar screen inside the advanced list framework: a month pager on top and, below it,
 * either an agenda list or a day grid, both fed by one event list adapter over the presenter's
 * data provider. The toolbar layout hook inflates the calendar layout, wires adapters and
 * listeners, and picks the view type, which sets the active cellView and cellViewAdapter pair that
 * later data callbacks refresh, so that hook must run before any data callback. Event clicks open
 * the detail view or toggle selection, and change events go through an action dialog that saves,
 * edits or deletes through the presenter. Month changes from pager swipes or agenda scrolling go
 * to the day view and presenter, and per-month event counts are pushed back to the pager after
 * loads and edits.
 */
package com.solrafen.norranex.ui.view.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.calendar.AddEventDialog;
import com.solrafen.norranex.calendar.AgendaAdapter;
import com.solrafen.norranex.calendar.AgendaView;
import com.solrafen.norranex.calendar.CalendarEvents;
import com.solrafen.norranex.calendar.CalendarHelper;
import com.solrafen.norranex.calendar.CalendarListeners;
import com.solrafen.norranex.calendar.CellView;
import com.solrafen.norranex.calendar.CellViewAdapter;
import com.solrafen.norranex.calendar.CellViewAdapterItem.EventGroup;
import com.solrafen.norranex.calendar.CellViewAdapterItem.EventItem;
import com.solrafen.norranex.calendar.CellViewAdapterItem.NoEventItem;
import com.solrafen.norranex.calendar.DayAdapter;
import com.solrafen.norranex.calendar.DayView;
import com.solrafen.norranex.calendar.EventListAdapter;
import com.solrafen.norranex.calendar.EventTimeTitleHelper;
import com.solrafen.norranex.calendar.InfinitePagerAdapter;
import com.solrafen.norranex.calendar.InfiniteViewPager;
import com.solrafen.norranex.calendar.MonthDayView;
import com.solrafen.norranex.calendar.SelectActionDialog;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.CalendarButton;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.CustomMenuItem;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.WantToAppMenu;
import com.solrafen.norranex.ui.view.advanced.list.presenter.CalendarPresenter;
import com.solrafen.norranex.ui.view.advanced.list.view.DetailViewWrapper;
import com.solrafen.norranex.ui.view.advanced.list.view.ItemEditView;
import com.solrafen.norranex.ui.view.advanced.list.view.SAdvancedListView;
import com.solrafen.norranex.ui.view.advanced.list.view.SBaseListView;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SCalendarView extends SAdvancedListView implements SView, WantToAppMenu {
    /**
     * List background and alternate background colors from the app theme, filled in
     * getToolbarLayout and handed to both views; null until then.
     */
    int[] colors;

    /**
     * Time selected when the layout was built; pager deltas count from it, and the month listener
     * adds to a fresh calendar built from its millis, so this base keeps the opening month.
     */
    private Calendar calendarOnOpen;

    /**
     * Adapter of whichever view is shown; always switched together with cellView.
     */
    private CellViewAdapter cellViewAdapter;

    private AgendaAdapter agendaAdapter;
    private DayAdapter dayAdapter;
    /**
     * Shared by the agenda and day adapters and also used to count events per month for the pager.
     */
    private EventListAdapter eventListAdapter;

    private MonthPagerAdapter monthPagerAdapter;

    /**
     * Active view; assigned only in setDayCellView or setAgendaCellView, so it is null until
     * setViewType has run.
     */
    private CellView cellView;
    private AgendaView agendaView;
    private DayView dayView;

    /**
     * Both dialogs are created on first use and reused afterwards.
     */
    private AddEventDialog addEventDialog;
    private SelectActionDialog selectActionDialog;

    /**
     * Handed to the month pager; its listener is attached later in initCalendarLayout.
     */
    final CalendarEvents.OnDateSelectEvent dateSelectEvt = new CalendarEvents.OnDateSelectEvent();

    public SCalendarView(Context context) {
        super(context);
    }

    /**
     * init must run before setItemEditView, and the presenter and control given here are what
     * getPresenter and getAdvancedControl later cast.
     */
    public static SView createView(Context context, AdvancedControl newAdvancedControl, final CalendarPresenter presenter, ItemEditView itemEditView, DetailViewWrapper detailView) {
        final SCalendarView calendarView = new SCalendarView(context);
        calendarView.init(newAdvancedControl, presenter, detailView);
        calendarView.setItemEditView(itemEditView);
        return calendarView;
    }

    @Override
    public void onDataLoaded(List<DatasourceItem> dataSource) {
        super.onDataLoaded(dataSource);
        cellViewAdapter.updateEventsDataSet();
        cellView.notifyDataSetChanged();

        final Calendar selectedTimeCalendar = getPresenter().getTargetMonth();
        setEventsCount(selectedTimeCalendar.get(Calendar.YEAR), selectedTimeCalendar.get(Calendar.MONTH));
    }

    @Override
    public boolean isShowAdd() {
        return false;
    }

    @Override
    public boolean isShowEdit() {
        return false;
    }

    @Override
    protected View getToolbarLayout(LayoutInflater inflater) {
        // Must be filled before initCalendarLayout, which passes this array to the agenda and day
        // views.
        colors = new int[]{NorranexApplication.getAppTheme().getListBackgroundColor(),
                           NorranexApplication.getAppTheme().getListAltBackgroundColor()};

        final View toolbarLayout = super.getToolbarLayout(inflater);
        // Inflated without attaching, then added to the base toolbar layout, which is cast to
        // ViewGroup.
        LinearLayout calendarLayout = (LinearLayout) inflater.inflate(R.layout.calendar_layout, (ViewGroup) toolbarLayout, false);
        ((ViewGroup) toolbarLayout).addView(calendarLayout);

        initCalendarLayout(calendarLayout);
        return toolbarLayout;
    }

    private void initCalendarLayout(LinearLayout calendarLayout) {
        // Built from the millis value rather than sharing the control's Calendar, which the date
        // select listener later changes in place.
        calendarOnOpen = CalendarHelper.getCalendar(getAdvancedControl().getSelectedTimeCalendar().getTimeInMillis());
        // Pager titles use a standalone month name followed by a four-digit year in the device
        // locale.
        monthPagerAdapter = new MonthPagerAdapter(calendarOnOpen, new SimpleDateFormat("LLLL yyyy", Locale.getDefault()));
        monthPagerAdapter.setOnDateSelectEvent(dateSelectEvt);

        InfiniteViewPager viewPager = (InfiniteViewPager) calendarLayout.findViewById(R.id.viewPager);
        // The month adapter is wrapped so the pager can scroll without end in both directions.
        viewPager.setAdapter(new InfinitePagerAdapter(monthPagerAdapter));

        // One click listener and one change listener are shared by both views so they behave the
        // same way.
        final CalendarListeners.OnItemClickListener onItemClickListener = createOnItemClickListener();
        final CalendarListeners.OnItemChangeListener onItemChangeListener = createOnItemChangeListener();

        eventListAdapter = new DataSourceEventListAdapter(getPresenter().getDataProvider(), new EventItemTransformer(getAdvancedControl()));
        // Event times are shown in the app's time format, and the control's empty data message
        // labels slots with no event.
        final EventTimeTitleHelper.Builder builder = new EventTimeTitleHelper.Builder()
                .setDateFormat(new SimpleDateFormat(DateTimeUtils.getTimeFormat()))
                .setNoEvent(getAdvancedControl().getEmptyDataMessage());

        agendaView = (AgendaView) calendarLayout.findViewById(R.id.agenda_view);

        // The listener is registered before agendaAdapter is assigned below, which works because
        // it only fires once the user scrolls.
        agendaView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // State 0 is RecyclerView's idle state: once scrolling stops, the month of the
                // first visible event group becomes the current month.
                if (newState == 0) {
                    final int firstVisibleItem = agendaView.getLinearLayoutManager().findFirstVisibleItemPosition();
                    EventGroup adapterItemGroup = agendaAdapter.getAdapterItemGroup(firstVisibleItem);
                    final Calendar startTime = adapterItemGroup.getStartTime();
                    onMonthChanged(startTime);
                }
            }
        });

        agendaAdapter = new AgendaAdapter(getContext(), builder.create());
        agendaAdapter.setEventListAdapter(eventListAdapter);
        agendaView.setAdapter(agendaAdapter);
        agendaView.setColors(colors);
        agendaView.setEventClickListener(onItemClickListener);
        agendaView.setEventChangeListener(onItemChangeListener);

        dayView = (DayView) calendarLayout.findViewById(R.id.day_view);
        dayAdapter = new DayAdapter(getContext());
        dayAdapter.setEventListAdapter(eventListAdapter);
        dayView.setAdapter(dayAdapter);
        dayView.setColors(colors);
        dayView.setEventClickListener(onItemClickListener);
        dayView.setEventChangeListener(onItemChangeListener);

        // Pager swipes report a month offset that createOnMonthChangeListener turns into a month.
        viewPager.setMonthChangeListener(createOnMonthChangeListener());

        dateSelectEvt.setOnDateSelectListener(createOnDateSelectListener());
        // Runs last, since it needs both views and adapters already configured.
        setViewType();
    }

    /**
     * View type 2 selects the day view with one visible day; every other value falls back to the
     * agenda. The selected day is then marked in the active view and in the pager. The layout
     * toggle menu item calls this again.
     */
    private void setViewType() {
        switch (getAdvancedControl().getViewType()) {
            case 2:
                setDayCellView(1);
                break;
            default:
                setAgendaCellView();
                break;
        }
        cellView.setSelectedDay(getAdvancedControl().getSelectedTimeCalendar().getTimeInMillis());
        monthPagerAdapter.setSelectedCalendar(getAdvancedControl().getSelectedTimeCalendar());
    }

    private CalendarListeners.OnItemClickListener createOnItemClickListener() {
        return new CalendarListeners.OnItemClickListener() {
            @Override
            public void onEvent(View v, EventItem eventItem) {
                final int mode = getToolbar().getMode();

                // In these toolbar modes a click toggles selection instead of opening the detail view
                final boolean isSharing = (mode == 1 || mode == 4 || mode == 3);
                if (!isSharing) {
                    // Event ids are matched against primary keys as strings; the scan stops at the
                    // first match, and if none matches nothing is shown.
                    final String dsItemPrimaryKey = String.valueOf(eventItem.getId());
                    final List<DatasourceItem> items = getPresenter().getDataProvider().getItems();
                    for (DatasourceItem datasourceItem : items) {
                        if (datasourceItem.getPrimaryKey().equals(dsItemPrimaryKey)) {
                            getDetailView().show(datasourceItem, getAdvancedControl().getDetailViewControlId());
                            break;
                        }
                    }
                } else {
                    // Placeholder items for empty slots cannot be selected.
                    if (!(eventItem instanceof NoEventItem)) {
                        getPresenter().toggleSelect(eventItem);
                        cellView.notifyDataSetChanged();
                    }
                }
            }
        };
    }

    private CalendarListeners.OnItemChangeListener createOnItemChangeListener() {
        return new CalendarListeners.OnItemChangeListener() {
            @Override
            public void onEvent(View v, EventItem adapterItem) {
                // A placeholder for an empty slot is ignored without add permission; otherwise it
                // becomes a new event with empty texts and the slot's times, and id -1 marks it as
                // not yet stored.
                if (adapterItem instanceof NoEventItem) {
                    if (!getAdvancedControl().isUserHasAddPermission()) {
                    return;
                }
                adapterItem = new EventItem("", "", adapterItem.getStartTimeInMillis(),
                        adapterItem.getEndTimeInMillis());
                adapterItem.setId(-1L);
                }
                editEventItem(adapterItem);
            }
        };
    }

    private CalendarListeners.OnDateSelectListener createOnDateSelectListener() {
        return new CalendarListeners.OnDateSelectListener() {
            @Override
            public void onEvent(View v, Calendar currentMonth) {
                // The control's selected calendar is changed in place: it takes the shown month's
                // time and then the tapped day number, so tapping 15 picks day 15 of that month
                // with the time of day of currentMonth. Only the active view's highlight is
                // updated.
                final Calendar selectedTimeCalendar = getAdvancedControl().getSelectedTimeCalendar();
                int day = ((MonthDayView) v).getDayNumber();
                selectedTimeCalendar.setTimeInMillis(currentMonth.getTimeInMillis());
                selectedTimeCalendar.set(Calendar.DAY_OF_MONTH, day);
                final long time = selectedTimeCalendar.getTimeInMillis();
                cellView.setSelectedDay(time);
            }
        };
    }

    private CalendarListeners.OnMonthChangeListener createOnMonthChangeListener() {
        return new CalendarListeners.OnMonthChangeListener() {
            @Override
            public void onEvent(int delta) {
                // The delta counts from the opening month: opened in March, a delta of -2 gives
                // January, and -3 gives December of the previous year, because Calendar.add rolls
                // the year.
                final Calendar current = CalendarHelper.getCalendar(calendarOnOpen.getTimeInMillis());
                current.add(Calendar.MONTH, delta);
                onMonthChanged(current);
            }
        };
    }

    private void onMonthChanged(Calendar current) {
        // Calendar.MONTH is zero based; the day view takes year then month, while the presenter
        // takes month then year.
        final int month = current.get(Calendar.MONTH);
        final int year = current.get(Calendar.YEAR);
        dayView.monthChanged(year, month);
        getPresenter().onMonthChanged(month, year);
    }

    private void setEventsCount(int year, int month) {
        // The count is keyed by a calendar on day 1 of that month.
        monthPagerAdapter.setEventsCount(eventListAdapter.getMonthEventsCount(year, month), CalendarHelper.getCalendar(year, month, 1));
    }

    private void setDayCellView(int numberOfVisibleDays) {
        // Storing type 2 on the control keeps the menu toggle and a later setViewType in step with
        // what is shown.
        getAdvancedControl().setViewType(2);
        cellView = dayView;
        cellViewAdapter = dayAdapter;
        agendaView.setVisibility(GONE);
        dayView.setVisibility(VISIBLE);
        dayView.setNumberOfVisibleDays(numberOfVisibleDays);
        cellView.notifyDataSetChanged();
    }

    private void setAgendaCellView() {
        // Type 1 marks the agenda, the mirror of setDayCellView.
        getAdvancedControl().setViewType(1);
        cellView = agendaView;
        cellViewAdapter = agendaAdapter;
        dayView.setVisibility(GONE);
        agendaView.setVisibility(VISIBLE);
        cellView.notifyDataSetChanged();
    }

    /**
     * With a custom add form the presenter handles adding. Otherwise a one-hour event starts at
     * the selected time with seconds and milliseconds cleared, so 10:30:45.123 gives 10:30:00.000
     * to 11:30:00.000, and id -1 marks it as new.
     */
    public void addEventItem() {
        if (getAdvancedControl().isCustomAddForm()) {
            getPresenter().addItem();
        } else {
            final Calendar calendar = CalendarHelper.getCalendar(getAdvancedControl().getSelectedTimeCalendar().getTimeInMillis());
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            final EventItem eventItem = new EventItem("", "", calendar.getTimeInMillis(),
                    calendar.getTimeInMillis() + DateUtils.HOUR_IN_MILLIS);
            eventItem.setId(-1L);
            editEventItem(eventItem);
        }
    }

    public void editEventItem(EventItem eventItem) {
        // A new event goes straight to the custom add form when one is set; any other event goes
        // through the action dialog.
        if (eventItem.getId() == -1L && getAdvancedControl().isCustomAddForm()) {
            getPresenter().addItem();
        } else {
            showSelectActionDialog(eventItem);
        }
    }

    private void showSelectActionDialog(final EventItem eventItem) {
        final SelectActionDialog actionDialog = getSelectActionDialog();
        // Delete is offered only for stored events; edit is offered with update permission, or
        // always for a new event.
        actionDialog.setDeleteVisible(eventItem.getId() != -1L);
        actionDialog.setEditVisible(getAdvancedControl().isUserHasUpdatePermission() || eventItem.getId() == -1L);
        // On save the dialog's values are written back into the same event object, then id -1
        // decides between adding and updating; cancel discards the input.
        final CalendarListeners.OnEditEventListener editListener = new CalendarListeners.OnEditEventListener() {
            @Override
            public void onSave(String title, String description, long timeInMillisStart, long timeInMillisEnd) {
                eventItem.setTitle(title);
                eventItem.setDescription(description);
                eventItem.setStartTime(timeInMillisStart);
                eventItem.setEndTime(timeInMillisEnd);
                if (eventItem.getId() == -1L) {
                    getPresenter().addItem(eventItem);
                } else {
                    getPresenter().updateItem(eventItem);
                }
            }

            @Override
            public void onCancel(String title, String description, long timeInMillisStart, long timeInMillisEnd) {
            }

            @Override
            public void onDelete() {
                getPresenter().deleteItem(eventItem);
            }
        };

        actionDialog.addSelectActionEvent(new CalendarListeners.OnActionSelectListener() {
            @Override
            public void onEditSelected() {
                // New events, and events without a custom update form, are edited in the built-in
                // dialog; otherwise the event's position in the data provider is looked up and the
                // presenter opens its own edit form.
                if (eventItem.getId() == -1L || !getAdvancedControl().isCustomUpdateForm()) {
                    final AddEventDialog editDialog = getAddEventDialog();
                    // The dialog is shared, so the listener is replaced before each show to point
                    // at this event.
                    editDialog.setOnEditListener(editListener);
                    editDialog.updateData(eventItem.getTitle(),
                            eventItem.getDescription(),
                            eventItem.getStartTimeInMillis(),
                            eventItem.getEndTimeInMillis(), true);
                    editDialog.show();
                } else {
                    final int position = EventItemTransformer.findPosition(eventItem, getPresenter().getDataProvider());
                    getPresenter().editItem(position);
                }
            }

            @Override
            public void onDeleteSelected() {
                // Deleting asks for confirmation first; localized texts fall back to the given
                // English strings.
                new AlertDialog.Builder(getContext())
                        .setMessage(Utils.getLocalString("deleteMultientryMessage", "Do you want to delete this record?"))
                        .setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface confDialog, int whichButton1) {
                                editListener.onDelete();
                                confDialog.cancel();
                            }
                        })
                        .setNegativeButton(Utils.getLocalString("noButton", "No"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface confDialog, int whichButton) {
                                confDialog.cancel();
                            }
                        })
                        .show();
            }
        });
        actionDialog.show();
    }

    private AddEventDialog getAddEventDialog() {
        // Created once with localized button texts and reused for every event.
        if (addEventDialog == null) {
            final AddEventDialog.Builder addEventDialogBuilder = new AddEventDialog.Builder(getContext());
            addEventDialogBuilder.setOkText(Utils.getLocalString("okButton", "Ok")).setCancelText(Utils.getLocalString("cancelButton", "Cancel"));
            addEventDialog = addEventDialogBuilder.create();
        }
        return addEventDialog;
    }

    private SelectActionDialog getSelectActionDialog() {
        // Permissions are read only when the dialog is first built; per-event visibility is set
        // again in showSelectActionDialog.
        if (selectActionDialog == null) {
            final SelectActionDialog.Builder selectActionBuilder = new SelectActionDialog.Builder(getContext());
            selectActionBuilder.setEditText(Utils.getLocalString("editButton"))
                    .setDeleteText(Utils.getLocalString("deleteButton"))
                    .setDeleteAvailable(getAdvancedControl().isUserHasDeletePermission())
                    .setEditAvailable(getAdvancedControl().isUserHasUpdatePermission() || getAdvancedControl().isUserHasAddPermission());
            selectActionDialog = selectActionBuilder.create();
        }
        return selectActionDialog;

    }

    /**
     * Refreshes the pager count for each month an event touches.
     */
    private void updateEventsCount(EventItem eventItem) {
        Calendar startTime = eventItem.getStartTime();
        Calendar endTime = eventItem.getEndTime();

        // Moving to day 1 at start of day makes each month step land on a month start, so a start
        // on day 31 cannot be clamped into skipping a month.
        startTime.set(Calendar.DAY_OF_MONTH, 1);
        startTime = CalendarHelper.setStartOfDay(startTime);
        // For an event from day 20 of one month to day 5 two months later, the loop counts all
        // three months and stops at the fourth month's first day. The do-while counts at least the
        // start month even when the end is not after the start.
        do {
            setEventsCount(startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH));
            startTime.add(Calendar.MONTH, 1);
        } while (startTime.before(endTime));
    }

    @Override
    public List<CustomMenuItem> getCustomMenuItem() {
        // The add item appears only with add permission; the layout toggle is always present.
        final List<CustomMenuItem> items = new ArrayList<>();
        if (getAdvancedControl().isUserHasAddPermission()) {
            final CustomMenuItem addEventMenuItem = new CustomMenuItem();
            addEventMenuItem.action = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Errors from the action are logged rather than thrown out of the menu.
                        addEventItem();
                    } catch (Exception exc) {
                        Log.e(SBaseListView.TAG, "On add event menu", exc);
                    }
                }
            };
            addEventMenuItem.icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_plus, null);
            items.add(addEventMenuItem);
        }

        final CustomMenuItem calendarLayoutMenuItem = new CustomMenuItem();
        calendarLayoutMenuItem.action = new Runnable() {
            @Override
            public void run() {
                try {
                    // Switches between agenda (1) and day view (2); any other value becomes the
                    // agenda.
                    if (getAdvancedControl().getViewType() == 1) {
                        getAdvancedControl().setViewType(2);
                    } else {
                        getAdvancedControl().setViewType(1);
                    }
                    setViewType();
                } catch (Exception exc) {
                    Log.e(SBaseListView.TAG, "On add event menu", exc);
                }
            }
        };
        calendarLayoutMenuItem.icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_more_horiz_white_48dp, null);
        items.add(calendarLayoutMenuItem);

        return items;
    }

    @Override
    protected CalendarPresenter getPresenter() {
        // The presenter given to createView is typed CalendarPresenter, so this cast matches it.
        return (CalendarPresenter) super.getPresenter();
    }

    @Override
    public CalendarButton getAdvancedControl() {
        // Requires the control given to createView to be a CalendarButton.
        return (CalendarButton) super.getAdvancedControl();
    }

    @Override
    public void onItemRemoved(int ind, DatasourceItem dsItem) {
        // The removed event's span is not used here, so only the presenter's target month is
        // recounted.
        cellView.notifyDataSetChanged();
        final Calendar selectedTime = getPresenter().getTargetMonth();
        setEventsCount(selectedTime.get(Calendar.YEAR), selectedTime.get(Calendar.MONTH));
    }

    /**
     * After an add or update the active view redraws, and every month the event spans is
     * recounted.
     */
    public void onItemCreatedUpdated(EventItem eventItem) {
        cellView.notifyDataSetChanged();
        updateEventsCount(eventItem);
    }

    @Override
    public void dataInvalidated() {
        super.dataInvalidated();
        // After the base class handles invalidation, the active calendar view redraws; the
        // inactive one is not refreshed here.
        cellView.notifyDataSetChanged();
    }

}
