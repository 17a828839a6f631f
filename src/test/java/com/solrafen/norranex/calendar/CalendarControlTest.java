/*
 * Tests the calendar control end to end under Robolectric on a tall screen. setUp loads a config
 * with one local spreadsheet data source and a CalendarTab whose calendarMapping points at that
 * source's title, notes, starts and ends fields. It then empties the data source, adds three
 * events, and builds an SCalendarView through SViewFactory as a form would. The data source is
 * read on another thread, so checks go through waitFor, which idles the main looper and polls a
 * condition until it holds. Month days are checked by counting the circles they draw on a canvas,
 * and the day view by the texts it draws.
 */
package com.solrafen.norranex.calendar;

import com.solrafen.norranex.FormTestSupport;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.CalendarButton;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.interfaces.Refreshable;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.CustomMenuItem;
import com.solrafen.norranex.ui.view.SViewFactory;
import com.solrafen.norranex.ui.view.calendar.SCalendarView;
import com.solrafen.norranex.utils.DateTimeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A calendar tab over a data source kept on the device: its events show in the month pages, the agenda and the
 * day view on their dates; an event added with the AddEventDialog is stored and shows; the next month's page
 * loads and shows that month's events.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "en-rUS-w400dp-h1400dp")
public class CalendarControlTest {

    /**
     * The same id is used for the data source entry, its settings' dataId, the tab's dataSourceId
     * and every DataSourceManager call in this test.
     */
    private static final int DS_ID = 301;

    /**
     * The mapping's field ids must match the Ids declared in the fields list. The permissions
     * grant add, update and delete to anonymous, and the add-event test stores an event through
     * the dialog under those permissions.
     */
    private static final String CONFIG = FormTestSupport.config("\"dataSources\": [{\"id\": " + DS_ID + ", \"guid\": \"ds-301\", \"name\": \"Events\", \"type\": \"spreadsheet\","
            + "  \"fields\": ["
            + "    {\"Id\": \"norranex_primary_key\", \"Name\": \"Key\", \"FieldType\": \"numeric\", \"PrimaryKey\": true},"
            + "    {\"Id\": \"title\", \"Name\": \"Title\", \"FieldType\": \"text\", \"Searchable\": true, \"Sortable\": true},"
            + "    {\"Id\": \"notes\", \"Name\": \"Notes\", \"FieldType\": \"text\", \"Searchable\": true, \"Sortable\": true},"
            + "    {\"Id\": \"starts\", \"Name\": \"Starts\", \"FieldType\": \"datetime\", \"Searchable\": true, \"Sortable\": true},"
            + "    {\"Id\": \"ends\", \"Name\": \"Ends\", \"FieldType\": \"datetime\", \"Searchable\": true, \"Sortable\": true}],"
            + "  \"settings\": {\"common\": {\"cacheMode\": \"pulledData\", \"dataId\": " + DS_ID + ", \"scope\": \"LOCAL\", \"timeZone\": 0}},"
            + "  \"relationships\": []}],",
            " {\"tabType\": \"CalendarTab\", \"tabId\": \"events\", \"tabName\": \"Events\", \"title\": \"Events\","
            + "  \"control\": {\"listId\": \"events\", \"dataSourceId\": " + DS_ID + ", \"emptyDataMessage\": \"Nothing planned\","
            + "   \"calendarMapping\": {\"eventTitleFieldId\": \"title\", \"eventDescFieldId\": \"notes\","
            + "     \"eventStartFieldId\": \"starts\", \"eventEndFieldId\": \"ends\"},"
            + "   \"permissions\": {\"allowChangeToOwner\": 0, \"add\": [\"anonymous\"], \"update\": [\"anonymous\"],"
            + "     \"delete\": [\"anonymous\"]}}}");

    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity activity;
    private CalendarButton control;
    private SCalendarView calendar;

    /**
     * Starts from CalendarHelper's calendar for the date and sets only the hour and minute on it,
     * so the result is a local time in milliseconds.
     */
    private static long time(int year, int month, int day, int hour, int minute) {
        Calendar calendar = CalendarHelper.getCalendar(year, month, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar.getTimeInMillis();
    }

    /**
     * Writes one event straight through DataSourceManager, turning both local times into the UTC
     * text that the datetime fields hold. If the add fails, setUp fails with it.
     */
    private static void addEvent(String title, String notes, long start, long end) throws Exception {
        Map<String, String> values = new HashMap<>();
        values.put("title", title);
        values.put("notes", notes);
        values.put("starts", DateTimeUtils.formatLocalDateTimeToUTC("datetime", new java.util.Date(start)));
        values.put("ends", DateTimeUtils.formatLocalDateTimeToUTC("datetime", new java.util.Date(end)));
        assertTrue(DataSourceManager.getInstance().add(DS_ID, values).isSuccess());
    }

    @Before
    public void setUp() throws Exception {
        FormTestSupport.load(CONFIG);

        // the data source manager keeps its database from test to test: start from an empty data source
        SelectDataQuery all = new SelectDataQuery();
        all.setDataSourceId(DS_ID);
        // Removes each existing item by its primary key, so the three events added below are the
        // only ones in the source.
        for (DatasourceItem item : DataSourceManager.getInstance().selectSync(all).getItems()) {
            DataSourceManager.getInstance().remove(DS_ID, item.getPrimaryKey());
        }
        // A one-hour meeting, an all-day holiday that ends at 23:59 on the same day, and a review
        // in the following month for the next-month tests.
        addEvent("Team meeting", "Room 4", time(2024, Calendar.MAY, 14, 10, 0), time(2024, Calendar.MAY, 14, 11, 0));
        addEvent("Holiday", "", time(2024, Calendar.MAY, 20, 0, 0), time(2024, Calendar.MAY, 20, 23, 59));
        addEvent("June review", "", time(2024, Calendar.JUNE, 3, 14, 0), time(2024, Calendar.JUNE, 3, 15, 0));

        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
        // The cast works because getControlById returns the control that the config built for the
        // CalendarTab above.
        control = (CalendarButton) NorranexApplication.getConfig().getControlById("events");
        // Opens on the meeting's day at 9:00, an hour before the meeting, and the add-event test
        // expects its new event to start at that same 9:00.
        open(time(2024, Calendar.MAY, 14, 9, 0));
    }

    /** Shows the calendar as a form shows it, opened on the day. */
    private void open(long day) throws Exception {
        // The opening day goes in through the control's selected-time calendar, and this must
        // happen before createView builds the view from the control.
        control.getSelectedTimeCalendar().setTimeInMillis(day);
        calendar = (SCalendarView) new SViewFactory(activity, NewNorranexRequestor.getSharedInstance()).createView(control, null, false);
        activity.setContentView(calendar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((Refreshable) calendar).refresh();
    }

    @After
    public void tearDown() {
        // Runs the activity through pause, stop and destroy after each test. A second call to open
        // inside a test only replaces the content view of this same activity.
        controller.pause().stop().destroy();
    }

    private interface Condition {
        boolean holds();
    }

    /** Runs the main thread until the condition holds (the data source is read on another thread). */
    private static void waitFor(String what, Condition condition) {
        // Gives up after 10000 ms of wall-clock time. Each round idles the main looper first so
        // that posted work runs, then tests the condition, then sleeps 20 ms so the reading thread
        // can move forward.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Puts the interrupt flag back and keeps polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // An AssertionError makes a timeout read as a test failure that names what never appeared.
        throw new AssertionError("timed out waiting for " + what);
    }

    private AgendaView agenda() {
        return (AgendaView) calendar.findViewById(R.id.agenda_view);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String dayTitle(long time) {
        // Shows the weekday, month and day without the year, in the activity's locale. This must
        // match the text of the agenda's day header exactly.
        return DateUtils.formatDateTime(activity, time, DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE);
    }

    /** The row under the day's header in the agenda, once the agenda shows the day at its top. */
    private View agendaRowAfter(final long day) {
        waitFor("the agenda at " + dayTitle(day), new Condition() {
            @Override
            public boolean holds() {
                // The row is returned only once child 0 is a TextView header with the day's title
                // and a second child exists. An agenda still showing another day, or only the
                // header, keeps waitFor polling.
                View header = agenda().getChildAt(0);
                return header instanceof TextView && dayTitle(day).equals(((TextView) header).getText().toString())
                        && agenda().getChildCount() > 1;
            }
        });
        return agenda().getChildAt(1);
    }

    private InfiniteViewPager pager() {
        return (InfiniteViewPager) calendar.findViewById(R.id.viewPager);
    }

    /** The month page with the title, e.g. "May 2024". */
    private CalendarView monthPage(String title) {
        // Searches only the pages the pager currently has as children, matching each page's title
        // text. It returns null when no attached page has that title.
        InfiniteViewPager pager = pager();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (title.equals(((TextView) page.findViewById(R.id.title)).getText().toString())) {
                return (CalendarView) page.findViewById(R.id.calendar_view);
            }
        }
        return null;
    }

    private static View monthDay(CalendarView page, int day) {
        for (int i = 0; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            // Only enabled day views count, so a disabled day view with the same number is passed
            // over.
            if (child instanceof MonthDayView && child.isEnabled() && ((MonthDayView) child).getDayNumber() == day) {
                return child;
            }
        }
        return null;
    }

    /** The circles a month day draws: its event dots, and one more when it is the selected or current day. */
    private static int circles(View view) {
        // The bitmap is at least 1x1 because Bitmap.createBitmap throws on a zero width or height.
        // The drawCircle calls are then counted in the shadow canvas. For example, the holiday's
        // day is not selected and has one event, which gives 1. The meeting's selected day draws
        // its dot plus the selection circle.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas).getCirclePaintHistoryCount();
    }

    /** The texts the view draws. */
    private static List<String> drawnTexts(View view) {
        // Unlike circles, this uses the view's own size, so the view must already be laid out with
        // a non-zero width and height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            texts.add(shadowOf(canvas).getDrawnTextEvent(i).text);
        }
        return texts;
    }

    private CustomMenuItem menuItem(int fromEnd) {
        // Indexes from the end of the list: 0 is the last item and 1 the one before it. The tests
        // use 0 to switch to the day view and 1 to add an event.
        List<CustomMenuItem> items = calendar.getCustomMenuItem();
        return items.get(items.size() - 1 - fromEnd);
    }

    @Test
    public void showsTheEventsOnTheirDatesInMonthAgendaAndDay() {
        // the agenda opens on the selected day
        agendaRowAfter(time(2024, Calendar.MAY, 14, 0, 0));
        // The row is awaited rather than read at once, because the events arrive from the data
        // source read on another thread.
        waitFor("the meeting in the agenda", new Condition() {
            @Override
            public boolean holds() {
                return "Team meeting".equals(text(agenda().getChildAt(1), R.id.text_view_title));
            }
        });
        assertEquals("Room 4", text(agenda().getChildAt(1), R.id.text_view_desc));

        // the month page marks the days with events
        final CalendarView may = monthPage("May 2024");
        assertNotNull(may);
        waitFor("the holiday's dot", new Condition() {
            @Override
            public boolean holds() {
                // Exactly 1: the holiday's day has one event and is not the selected day.
                return circles(monthDay(may, 20)) == 1;
            }
        });
        // The day after the holiday has no event and is not selected, so nothing is drawn on it.
        assertEquals(0, circles(monthDay(may, 21)));
        // At least one, not exactly one, because the meeting's day is both marked and selected.
        assertTrue(circles(monthDay(may, 14)) >= 1);

        // a day picked in the month shows in the agenda
        monthDay(may, 20).performClick();
        View holidayRow = agendaRowAfter(time(2024, Calendar.MAY, 20, 0, 0));
        // An all-day event's row uses the title-only view and shows All day where a timed row
        // shows its times. The meeting's row above uses text_view_title and text_view_desc
        // instead.
        assertEquals("Holiday", text(holidayRow, R.id.text_view_title_only));
        assertEquals("All day", text(holidayRow, R.id.text_view_time));

        // the day view, on the day picked in the month
        menuItem(0).action.run();
        shadowOf(Looper.getMainLooper()).idle();
        DayView dayView = (DayView) calendar.findViewById(R.id.day_view);
        assertEquals(View.VISIBLE, dayView.getVisibility());
        assertEquals(View.GONE, agenda().getVisibility());
        assertTrue(drawnTexts(dayView).contains("Holiday"));
        assertFalse(drawnTexts(dayView).contains("Team meeting"));
        // With the day view showing, a click on a month day changes the day it draws. After
        // idling, the drawn texts are the meeting and its notes and not the holiday.
        monthDay(may, 14).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> may14 = drawnTexts(dayView);
        assertTrue(may14.toString(), may14.contains("Team meeting"));
        assertTrue(may14.contains("Room 4"));
        assertFalse(may14.contains("Holiday"));
        monthDay(may, 15).performClick();
        assertFalse(drawnTexts(dayView).contains("Team meeting"));
    }

    @Test
    public void anEventAddedWithTheDialogIsStoredAndShows() throws Exception {
        agendaRowAfter(time(2024, Calendar.MAY, 14, 0, 0));

        // "+": a new event at the selected time, edited in the AddEventDialog
        menuItem(1).action.run();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText title = (EditText) dialog.findViewById(R.id.event_title);
        assertNotNull(title);
        title.setText("Dentist");
        // Only the title is changed before the positive button is pressed, so the start and end
        // keep the dialog's defaults.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor("the dentist in the agenda", new Condition() {
            @Override
            public boolean holds() {
                View row = agenda().getChildAt(1);
                return row != null && row.findViewById(R.id.text_view_title_only) != null
                        && "Dentist".equals(text(row, R.id.text_view_title_only));
            }
        });
        java.text.SimpleDateFormat timeFormat = new java.text.SimpleDateFormat(DateTimeUtils.getTimeFormat());
        // The default length is one hour: opened at 9:00, the row shows 9:00 and 10:00 on two
        // lines in the app's time format.
        assertEquals(timeFormat.format(time(2024, Calendar.MAY, 14, 9, 0)) + "\n" + timeFormat.format(time(2024, Calendar.MAY, 14, 10, 0)),
                text(agenda().getChildAt(1), R.id.text_view_time));

        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(DS_ID);
        boolean stored = false;
        // Checks the stored item itself, not only the agenda. Its starts value must be the UTC
        // text of 9:00 on the selected day, produced by the same conversion that addEvent uses.
        for (DatasourceItem item : DataSourceManager.getInstance().selectSync(query).getItems()) {
            if ("Dentist".equals(item.getRawValues().get("title"))) {
                stored = true;
                assertEquals(DateTimeUtils.formatLocalDateTimeToUTC("datetime", new java.util.Date(time(2024, Calendar.MAY, 14, 9, 0))),
                        item.getRawValues().get("starts"));
            }
        }
        assertTrue(stored);
    }

    @Test
    public void theNextMonthShowsItsEvents() {
        agendaRowAfter(time(2024, Calendar.MAY, 14, 0, 0));

        InfiniteViewPager pager = pager();
        // Moves one page past the current month. The idle runs before monthPage searches, so the
        // new page has been laid out by then.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        shadowOf(Looper.getMainLooper()).idle();
        final CalendarView june = monthPage("June 2024");
        assertNotNull(june);
        waitFor("the review's dot", new Condition() {
            @Override
            public boolean holds() {
                // Exactly one dot on the review's day, and none on the day after it below.
                return circles(monthDay(june, 3)) == 1;
            }
        });
        assertEquals(0, circles(monthDay(june, 4)));

        monthDay(june, 3).performClick();
        View reviewRow = agendaRowAfter(time(2024, Calendar.JUNE, 3, 0, 0));
        assertEquals("June review", text(reviewRow, R.id.text_view_title_only));
    }

    @Test
    public void theNextMonthShowsItsEventsWhenTheCalendarOpensOnTheLastDayOfAMonth() throws Exception {
        // Reopens on the last day of a month, replacing the view that setUp built. Stepping one
        // page forward from this day must still reach the following month's page and its review
        // dot.
        open(time(2024, Calendar.MAY, 31, 9, 0));
        agendaRowAfter(time(2024, Calendar.MAY, 31, 0, 0));

        InfiniteViewPager pager = pager();
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        shadowOf(Looper.getMainLooper()).idle();
        final CalendarView june = monthPage("June 2024");
        waitFor("the review's dot", new Condition() {
            @Override
            public boolean holds() {
                return circles(monthDay(june, 3)) == 1;
            }
        });
    }
}
