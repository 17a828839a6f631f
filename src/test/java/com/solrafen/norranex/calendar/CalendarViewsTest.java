package com.solrafen.norranex.calendar;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solrafen.norranex.calendar.CellViewAdapterItem.EventItem;
import com.solrafen.norranex.calendar.CellViewAdapterItem.NoEventItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The calendar views of calendar_layout fed through their own adapters from a list of events: the agenda, the
 * day view, the month pages in the endless pager, and an event added with the AddEventDialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "en-rUS-w400dp-h900dp")
public class CalendarViewsTest {

    /** An event list over a plain list, as the data source's list adapter is over its items. */
    static class ListEvents extends BaseEventListAdapter {
        final List<EventItem> items = new ArrayList<>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public EventItem getItem(int position) {
            return items.get(position);
        }
    }

    private AppCompatActivity activity;
    private ViewGroup layout;
    private ListEvents events;
    private EventItem meeting;
    private EventItem holiday;
    private EventItem review;

    private static long time(int year, int month, int day, int hour, int minute) {
        Calendar calendar = CalendarHelper.getCalendar(year, month, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar.getTimeInMillis();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        layout = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.calendar_layout, null);
        activity.setContentView(layout);

        events = new ListEvents();
        meeting = new EventItem("Team meeting", "Room 4", time(2024, Calendar.MAY, 14, 10, 0), time(2024, Calendar.MAY, 14, 11, 0));
        meeting.setId(1);
        holiday = new EventItem("Holiday", "", time(2024, Calendar.MAY, 20, 0, 0), time(2024, Calendar.MAY, 20, 23, 59));
        holiday.setId(2);
        review = new EventItem("June review", "", time(2024, Calendar.JUNE, 3, 14, 0), time(2024, Calendar.JUNE, 3, 15, 0));
        review.setId(3);
        events.items.add(meeting);
        events.items.add(holiday);
        events.items.add(review);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AgendaView showAgenda() {
        AgendaView agendaView = (AgendaView) layout.findViewById(R.id.agenda_view);
        AgendaAdapter adapter = new AgendaAdapter(activity, new EventTimeTitleHelper.Builder()
                .setDateFormat(new SimpleDateFormat("HH:mm")).setNoEvent("Nothing planned").create());
        adapter.setEventListAdapter(events);
        agendaView.setAdapter(adapter);
        agendaView.notifyDataSetChanged();
        return agendaView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String dayTitle(long time) {
        return DateUtils.formatDateTime(activity, time, DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE);
    }

    @Test
    public void agendaShowsEachEventUnderItsDay() {
        AgendaView agendaView = showAgenda();
        agendaView.setSelectedDay(time(2024, Calendar.MAY, 14, 8, 0));
        idle();

        // May 14: its header, the meeting with its times; May 15 has nothing
        assertEquals(dayTitle(time(2024, Calendar.MAY, 14, 0, 0)), ((TextView) agendaView.getChildAt(0)).getText().toString());
        View meetingRow = agendaView.getChildAt(1);
        assertEquals("Team meeting", text(meetingRow, R.id.text_view_title));
        assertEquals("Room 4", text(meetingRow, R.id.text_view_desc));
        assertEquals("10:00\n11:00", text(meetingRow, R.id.text_view_time));
        assertEquals(dayTitle(time(2024, Calendar.MAY, 15, 0, 0)), ((TextView) agendaView.getChildAt(2)).getText().toString());
        assertEquals("Nothing planned", text(agendaView.getChildAt(3), R.id.text_view_title_only));

        final List<EventItem> clicked = new ArrayList<>();
        agendaView.setEventClickListener(new CalendarListeners.OnItemClickListener() {
            @Override
            public void onEvent(View v, EventItem eventItem) {
                clicked.add(eventItem);
            }
        });
        meetingRow.performClick();
        assertEquals(1, clicked.size());
        assertSame(meeting, clicked.get(0));

        // a day out of the agenda's days: the days move to it
        agendaView.setSelectedDay(time(2024, Calendar.JUNE, 3, 0, 0));
        idle();
        assertEquals(dayTitle(time(2024, Calendar.JUNE, 3, 0, 0)), ((TextView) agendaView.getChildAt(0)).getText().toString());
        assertEquals("June review", text(agendaView.getChildAt(1), R.id.text_view_title_only));
        assertEquals("14:00\n15:00", text(agendaView.getChildAt(1), R.id.text_view_time));

        agendaView.setSelectedDay(time(2024, Calendar.MAY, 20, 0, 0));
        idle();
        assertEquals("Holiday", text(agendaView.getChildAt(1), R.id.text_view_title_only));
        assertEquals("All day", text(agendaView.getChildAt(1), R.id.text_view_time));
    }

    private static void touch(View view, int action, long downTime, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(View view, float x, float y, boolean longPress) {
        long downTime = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, downTime, x, y);
        if (longPress) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        }
        touch(view, MotionEvent.ACTION_UP, downTime, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    @Test
    public void dayViewPlacesEventsAtTheirDayAndHour() {
        layout.findViewById(R.id.agenda_view).setVisibility(View.GONE);
        DayView dayView = (DayView) layout.findViewById(R.id.day_view);
        dayView.setVisibility(View.VISIBLE);
        DayAdapter dayAdapter = new DayAdapter(activity);
        dayAdapter.setEventListAdapter(events);
        dayView.setAdapter(dayAdapter);
        dayView.setColors(new int[]{0xffffffff, 0xffeeeeee});
        dayView.setNumberOfVisibleDays(1);
        final List<EventItem> clicked = new ArrayList<>();
        final List<EventItem> changed = new ArrayList<>();
        dayView.setEventClickListener(new CalendarListeners.OnItemClickListener() {
            @Override
            public void onEvent(View v, EventItem eventItem) {
                clicked.add(eventItem);
            }
        });
        dayView.setEventChangeListener(new CalendarListeners.OnItemChangeListener() {
            @Override
            public void onEvent(View v, EventItem eventItem) {
                changed.add(eventItem);
            }
        });

        // May 14, scrolled down to its last hours: the hour h is at (height - (24 - h) hours)
        dayView.setSelectedDay(time(2024, Calendar.MAY, 14, 23, 0));
        idle();
        assertTrue(dayView.getHeight() > 600);
        float x = dayView.getWidth() * 3 / 4f;

        draw(dayView);
        tap(dayView, x, yOfHour(dayView, 10.5f), false);
        assertEquals(1, clicked.size());
        assertSame(meeting, clicked.get(0));

        // a long press on the empty 13:00 hour asks for a new event there
        tap(dayView, x, yOfHour(dayView, 13.5f), true);
        assertEquals(1, changed.size());
        assertTrue(changed.get(0) instanceof NoEventItem);
        assertEquals(time(2024, Calendar.MAY, 14, 13, 0), changed.get(0).getStartTimeInMillis());

        // May 15 has no meeting at 10:00
        dayView.setSelectedDay(time(2024, Calendar.MAY, 15, 23, 0));
        draw(dayView);
        tap(dayView, x, yOfHour(dayView, 10.5f), false);
        assertEquals(1, clicked.size());

        // the June review, in the next month
        dayView.setSelectedDay(time(2024, Calendar.JUNE, 3, 23, 0));
        draw(dayView);
        tap(dayView, x, yOfHour(dayView, 14.5f), false);
        assertEquals(2, clicked.size());
        assertSame(review, clicked.get(1));
    }

    private static void draw(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    // with the hours scrolled to the end, 24:00 is at the bottom of the view; an hour is 56dp
    private float yOfHour(View dayView, float hour) {
        return dayView.getHeight() - (24 - hour) * 56 * activity.getResources().getDisplayMetrics().density;
    }

    @Test
    public void monthPagesCountTheEventsOfTheirMonth() {
        final Calendar may = CalendarHelper.getCalendar(2024, Calendar.MAY, 14);
        final MonthPagerAdapterBase months = new MonthPagerAdapterBase(may) {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = LayoutInflater.from(container.getContext()).inflate(R.layout.month_calendar_page, container, false);
                Calendar month = setupCalendar((CalendarView) page.findViewById(R.id.calendar_view), position);
                ((TextView) page.findViewById(R.id.title)).setText(new SimpleDateFormat("LLLL yyyy").format(month.getTime()));
                container.addView(page);
                return page;
            }
        };
        final List<Integer> deltas = new ArrayList<>();
        InfiniteViewPager pager = (InfiniteViewPager) layout.findViewById(R.id.viewPager);
        pager.setAdapter(new InfinitePagerAdapter(months));
        pager.setMonthChangeListener(new CalendarListeners.OnMonthChangeListener() {
            @Override
            public void onEvent(int delta) {
                deltas.add(delta);
            }
        });
        idle();

        MonthLayoutManager mayPage = months.getMonthLayoutManager(may);
        assertNotNull(mayPage);
        months.setEventsCount(events.getMonthEventsCount(2024, Calendar.MAY), CalendarHelper.getCalendar(2024, Calendar.MAY, 1));
        MonthDayView day14 = (MonthDayView) mayPage.dayViews[14];
        assertEquals(14, day14.getDayNumber());
        assertEquals(1, mayPage.eventsCount[13]);
        assertEquals(1, mayPage.eventsCount[19]);
        assertEquals(0, mayPage.eventsCount[14]);
        // the month page lays out day names and days in rows of seven
        CalendarView page = mayPage.calendarView;
        assertTrue(page.getHeight() > 0);
        View firstDay = mayPage.dayViews[1];
        assertEquals(page.getWidth() / 7 * 3, firstDay.getLeft()); // May 1, 2024 is a Wednesday

        // the next page is June, with its own count
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        idle();
        assertEquals(1, deltas.size());
        assertEquals(1, (int) deltas.get(0));
        Calendar june = CalendarHelper.getCalendar(2024, Calendar.JUNE, 1);
        MonthLayoutManager junePage = months.getMonthLayoutManager(june);
        assertNotNull(junePage);
        months.setEventsCount(events.getMonthEventsCount(2024, Calendar.JUNE), june);
        assertEquals(1, junePage.eventsCount[2]);
        assertEquals(0, junePage.eventsCount[13]);
    }

    @Test
    public void eventAddedWithTheDialogShowsInTheAgenda() {
        final AgendaView agendaView = showAgenda();
        agendaView.setSelectedDay(time(2024, Calendar.MAY, 16, 0, 0));
        idle();
        assertEquals("Nothing planned", text(agendaView.getChildAt(1), R.id.text_view_title_only));

        AddEventDialog dialog = new AddEventDialog.Builder(activity).setOkText("Save").create();
        dialog.setOnEditListener(new CalendarListeners.OnEditEventListener() {
            @Override
            public void onSave(String title, String description, long timeInMillisStart, long timeInMillisEnd) {
                EventItem added = new EventItem(title, description, timeInMillisStart, timeInMillisEnd);
                added.setId(4);
                events.items.add(added);
                agendaView.notifyDataSetChanged();
            }

            @Override
            public void onCancel(String title, String description, long timeInMillisStart, long timeInMillisEnd) {
            }

            @Override
            public void onDelete() {
            }
        });
        dialog.updateData("", "", time(2024, Calendar.MAY, 16, 15, 0), time(2024, Calendar.MAY, 16, 16, 30), true);
        dialog.show();
        idle();
        ((EditText) dialog.addEventView.findViewById(R.id.event_title)).setText("Dentist");
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(4, events.items.size());
        EventItem added = events.items.get(3);
        assertEquals("Dentist", added.getTitle());
        assertEquals(time(2024, Calendar.MAY, 16, 15, 0), added.getStartTimeInMillis());
        assertEquals(time(2024, Calendar.MAY, 16, 16, 30), added.getEndTimeInMillis());
        assertEquals("Dentist", text(agendaView.getChildAt(1), R.id.text_view_title_only));
        assertEquals("15:00\n16:30", text(agendaView.getChildAt(1), R.id.text_view_time));
    }
}
