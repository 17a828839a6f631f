/*
 * Builds a DragNDropListView of five 100 px rows over a list, records start, stop and drop
 * callbacks as text, and drives the view with synthetic touch events on the main looper's clock. A
 * drop listener moves the item in the backing list, so each test checks both the order of events
 * and the final order of rows. A long press must pass before moves count as a drag. The tests
 * cover a normal drop, a drop past the last row, and two gestures that start no drag.
 */
package com.solrafen.norranex.ui.view.draganddrop;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Moving rows of a DragNDropListView by long press and drag, as the sort dialog (SortFragment) does
 * with its sort options.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DragNDropListViewTest {
    /**
     * Every row is this tall, so a y coordinate falls on row y / 100: y 50 is row 0 and y 350 is
     * row 3.
     */
    private static final int ROW_HEIGHT = 100;

    private DragNDropListView listView;
    /**
     * Backing list of the adapter; the drop listener reorders it in place, so tests read the new
     * order from here.
     */
    private final List<String> rows = new ArrayList<>(Arrays.asList("a", "b", "c", "d", "e"));
    private final List<String> events = new ArrayList<>();
    private long downTime;

    @Before
    public void setUp() {
        Application context = RuntimeEnvironment.getApplication();
        listView = new DragNDropListView(context);
        // getView builds a fresh TextView on each call, with a fixed row height so the touch y
        // values land on known rows.
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = new TextView(parent.getContext());
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW_HEIGHT));
                view.setText(getItem(position));
                return view;
            }
        });
        listView.setDropListener(new DropListener() {
            @Override
            public void onDrop(int from, int to) {
                events.add("drop " + from + "->" + to);
                // Remove, then insert at the target index: for 0->3 on a b c d e, removing a gives
                // b c d e, and inserting at 3 gives b c d a e.
                rows.add(to, rows.remove(from));
            }
        });
        listView.setDragListener(new DragListener() {
            @Override
            public void onStartDrag(View itemView) {
                events.add("start " + ((TextView) itemView).getText());
                // The dragged row is hidden while dragging and shown again on stop; the tests read
                // this visibility from the first child.
                itemView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onStopDrag(View itemView) {
                events.add("stop " + ((TextView) itemView).getText());
                itemView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDrag(int x, int y, ListView list) {
            }
        });
        // A 400 by 1000 layout makes the list create its children: five rows of 100 px fit, with
        // empty space below y 500.
        listView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 400, 1000);
    }

    private void touch(int action, int y, long time) {
        // All events of one gesture share downTime, and each event's time is that offset by time;
        // x stays at 200, the middle of the list.
        MotionEvent event = MotionEvent.obtain(downTime, downTime + time, action, 200, y, 0);
        listView.dispatchTouchEvent(event);
        // The event is recycled right after dispatch, so the test must not keep it.
        event.recycle();
    }

    private void waitFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aLongPressedRowIsDroppedWhereTheFingerIsLifted() {
        assertEquals(5, listView.getChildCount());
        downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 50, 0);
        // Idling just past the long-press timeout lets the pending long press fire while the
        // finger is still down.
        waitFor(ViewConfiguration.getLongPressTimeout() + 100);
        assertEquals(Arrays.asList("start a"), events);
        assertEquals(View.INVISIBLE, listView.getChildAt(0).getVisibility());

        touch(MotionEvent.ACTION_MOVE, 150, 700);
        touch(MotionEvent.ACTION_MOVE, 350, 800);
        // Lifting at y 350 drops row 0 on row 3, which gives drop 0->3.
        touch(MotionEvent.ACTION_UP, 350, 900);

        assertEquals(Arrays.asList("start a", "stop a", "drop 0->3"), events);
        assertEquals(View.VISIBLE, listView.getChildAt(0).getVisibility());
        assertEquals(Arrays.asList("b", "c", "d", "a", "e"), rows);
    }

    @Test
    public void aDropBelowTheLastRowPutsTheRowLast() {
        downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 150, 0);
        waitFor(ViewConfiguration.getLongPressTimeout() + 100);
        // y 700 is below the last row, which ends at 500, so the drop goes to the last index and b
        // moves from 1 to 4.
        touch(MotionEvent.ACTION_MOVE, 700, 700);
        touch(MotionEvent.ACTION_UP, 700, 800);
        assertEquals("drop 1->4", events.get(events.size() - 1));
        assertEquals(Arrays.asList("a", "c", "d", "e", "b"), rows);
    }

    @Test
    public void aMoveBeforeTheLongPressStartsNoDrag() {
        downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 50, 0);
        // A 200 px move before the timeout ends the press, so the later wait starts no drag and
        // the up drops nothing.
        touch(MotionEvent.ACTION_MOVE, 250, 100);
        waitFor(ViewConfiguration.getLongPressTimeout() + 100);
        touch(MotionEvent.ACTION_UP, 250, 900);
        assertTrue(events.isEmpty());
        assertEquals(Arrays.asList("a", "b", "c", "d", "e"), rows);
    }

    @Test
    public void aShortTapStartsNoDrag() {
        downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 50, 0);
        // The finger lifts after 100 ms, before the long-press timeout, so no drag starts.
        touch(MotionEvent.ACTION_UP, 50, 100);
        waitFor(ViewConfiguration.getLongPressTimeout() + 100);
        assertTrue(events.isEmpty());
    }
}
