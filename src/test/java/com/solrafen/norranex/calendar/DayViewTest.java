/*
 * Tests hit testing in DayView. The view is inflated from calendar_layout, given three events
 * through a DayAdapter over a list-backed event adapter, and tapped with synthetic MotionEvents at
 * the y of a chosen hour. Selecting a day at 23:00 scrolls to the end of that day, so yOfHour can
 * place any hour from the view's height and a 56dp hour. A tap should report the event under it to
 * the click listener. A long press on an empty hour should report a NoEventItem that starts at
 * that hour to the change listener.
 */
package com.solrafen.norranex.calendar;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.solrafen.norranex.calendar.CellViewAdapterItem.EventItem;
import com.solrafen.norranex.calendar.CellViewAdapterItem.NoEventItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The day view of calendar_layout fed through its DayAdapter from a list of events: taps and long presses on
 * the hours of a day find the events that take place there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "en-rUS-w400dp-h900dp")
public class DayViewTest {

    /** An event list over a plain list, as the data source's list adapter is over its items. */
    static class ListEvents extends BaseEventListAdapter {
        /**
         * The test fills this list in setUp, and getCount and getItem read it directly, so the
         * adapter always sees its current contents.
         */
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

    /**
     * Builds the local time from CalendarHelper's calendar for the date with only the hour and
     * minute set, like the helper in CalendarControlTest.
     */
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

    private static void touch(View view, int action, long downTime, float x, float y) {
        // A single-pointer event with the gesture's shared down time and the current uptime as its
        // event time. It is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Down and up share one down time, so the view sees one gesture. For a long press, the looper
     * is advanced past the long-press timeout plus 100 ms between the two events. Afterwards it is
     * advanced past the double-tap timeout, so any callback that waits out a possible second tap
     * has run before the assertions.
     */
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
    public void placesEventsAtTheirDayAndHour() {
        // Hides the agenda and shows the day view, so the day view gets the layout space that the
        // tap coordinates depend on.
        layout.findViewById(R.id.agenda_view).setVisibility(View.GONE);
        DayView dayView = (DayView) layout.findViewById(R.id.day_view);
        dayView.setVisibility(View.VISIBLE);
        DayAdapter dayAdapter = new DayAdapter(activity);
        dayAdapter.setEventListAdapter(events);
        dayView.setAdapter(dayAdapter);
        dayView.setColors(new int[]{0xffffffff, 0xffeeeeee});
        // Shows one day, so every tap at three quarters of the width falls on that single day.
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
        // Checks first that the view is tall enough for the late hours used below to be on screen
        // at the bottom.
        assertTrue(dayView.getHeight() > 600);
        float x = dayView.getWidth() * 3 / 4f;

        draw(dayView);
        // 10.5 is half past ten, in the middle of the meeting from 10:00 to 11:00.
        tap(dayView, x, yOfHour(dayView, 10.5f), false);
        assertEquals(1, clicked.size());
        assertSame(meeting, clicked.get(0));

        // a long press on the empty 13:00 hour asks for a new event there
        tap(dayView, x, yOfHour(dayView, 13.5f), true);
        assertEquals(1, changed.size());
        assertTrue(changed.get(0) instanceof NoEventItem);
        // The new event starts on the full hour, 13:00, not at 13:30 where the finger was.
        assertEquals(time(2024, Calendar.MAY, 14, 13, 0), changed.get(0).getStartTimeInMillis());

        // May 15 has no meeting at 10:00
        dayView.setSelectedDay(time(2024, Calendar.MAY, 15, 23, 0));
        draw(dayView);
        tap(dayView, x, yOfHour(dayView, 10.5f), false);
        // Still one: 10:30 on the next day hits no event, so no click is added.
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
        // With density 1 and a view 900 px high, hour 10.5 gives 900 - (24 - 10.5) * 56 = 900 -
        // 756 = 144.
        return dayView.getHeight() - (24 - hour) * 56 * activity.getResources().getDisplayMetrics().density;
    }
}
