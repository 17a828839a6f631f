/*
 * Robolectric tests drive a gallery pull-to-refresh layout with synthetic touch events, then check
 * where the strip sits and which swipe callbacks fired. setUp inflates the layout, installs the
 * strip as its sub view, gives the strip a 20-item adapter, records callback names into the shared
 * events list, and lays everything out at 480x800. touch and pull share downTime, so all events of
 * one gesture carry the same down time. settle pumps the main looper and calls computeScroll by
 * hand so that animated slides finish. Tests measure strip.getTop() against the bottom view's
 * measured height, which they use as the drag distance.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norranex_corp.time_reporting.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pull-to-refresh of the galleries: gallery_swipe_layout (an SSubViewRefreshDecorator over the
 * SwipeLayout) holding a horizontal gallery strip, pulled down by touch events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GalleryPullToRefreshTest {

    private SSubViewRefreshDecorator decorator;
    private SGalleryHorizontalSubView strip;
    private View bottomView;
    private int touchSlop;
    /**
     * Names of swipe callbacks in the order they fired; tests read the first and last entries or
     * clear the list between phases.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Down time of the current gesture; touch offsets every event from it, so each gesture must
     * set it before its first touch call.
     */
    private long downTime;

    @Before
    public void setUp() {
        Application context = RuntimeEnvironment.getApplication();
        // The distance a finger must travel before a move counts as a drag;
        // aShortPullSlidesBackWhenReleased adds it so its pull gets past the slop.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        decorator = (SSubViewRefreshDecorator) LayoutInflater.from(context).inflate(R.layout.gallery_swipe_layout, null);
        strip = new SGalleryHorizontalSubView(context);
        decorator.setSubView(strip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        decorator.init();
        strip.setCellViewAdapter(new WordsAdapter(20));
        // Child 0 is the progress row beneath the strip; its measured height serves as the full
        // drag distance.
        bottomView = decorator.getChildAt(0);
        decorator.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout swipeLayout) {
                events.add("startOpen");
            }

            @Override
            public void onOpen(SwipeLayout swipeLayout) {
                events.add("open");
            }

            @Override
            public void onStartClose(SwipeLayout swipeLayout) {
                events.add("startClose");
            }

            @Override
            public void onClose(SwipeLayout swipeLayout) {
                events.add("close");
            }

            @Override
            public void onUpdate(SwipeLayout swipeLayout, int leftOffset, int topOffset) {
            }

            @Override
            public void onHandRelease(SwipeLayout swipeLayout, float xvel, float yvel) {
                events.add("release");
            }
        });
        // Laying out now means measured heights exist before any test reads
        // bottomView.getMeasuredHeight().
        layout();
    }

    private void layout() {
        decorator.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // The decorator sits at the origin, so the strip's top is its offset from the decorator's
        // own top.
        decorator.layout(0, 0, 480, 800);
    }

    private void touch(int action, float x, float y, long time) {
        // Event time is downTime plus the offset: the third move of a pull has offset 300, so it
        // is stamped downTime + 300.
        MotionEvent event = MotionEvent.obtain(downTime, downTime + time, action, x, y, 0);
        decorator.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A slow pull from y=100 down by the given distance, in steps of 10 px; the finger rests before it lifts. */
    private void pull(int distance) {
        downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 240, 100, 0);
        int dy = 0;
        long time = 0;
        // For pull(25) the moves land at 10, 20 and then 25, because Math.min clamps the last
        // step; their offsets are 100, 200 and 300 ms.
        while (dy < distance) {
            dy = Math.min(dy + 10, distance);
            time += 100;
            touch(MotionEvent.ACTION_MOVE, 240, 100 + dy, time);
        }
        // Two more moves at the same point, 400 and 450 ms later, keep the finger still before it
        // lifts.
        touch(MotionEvent.ACTION_MOVE, 240, 100 + distance, time + 400);
        touch(MotionEvent.ACTION_MOVE, 240, 100 + distance, time + 450);
        touch(MotionEvent.ACTION_UP, 240, 100 + distance, time + 500);
    }

    private void settle() {
        // 100 rounds of 20 ms give 2 s of virtual time; each round runs pending looper work and
        // then advances the scroll.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            decorator.computeScroll();
        }
    }

    @Test
    public void theStripIsTheSurfaceAndTheProgressRowLiesUnderIt() {
        // As the last child the strip is drawn on top, covering the progress row.
        assertSame(strip, decorator.getChildAt(decorator.getChildCount() - 1));
        assertTrue(bottomView.getMeasuredHeight() > 0);
        assertEquals(View.INVISIBLE, bottomView.getVisibility());
        assertEquals(0, strip.getTop());
    }

    @Test
    public void pullingFarOpensAndCloseSlidesBack() {
        int dragDistance = bottomView.getMeasuredHeight();
        // The pull overshoots by 100 px, yet the strip's top is expected to stop at exactly
        // dragDistance.
        pull(dragDistance + 100);

        assertEquals(dragDistance, strip.getTop());
        assertEquals(View.VISIBLE, bottomView.getVisibility());
        assertEquals("startOpen", events.get(0));
        assertTrue(events.contains("open"));
        assertTrue(events.contains("release"));

        // a new layout keeps the strip open
        layout();
        assertEquals(dragDistance, strip.getTop());

        events.clear();
        // close animates, so settle must run before the strip's top reaches 0.
        decorator.close();
        settle();
        assertEquals(0, strip.getTop());
        assertEquals(View.INVISIBLE, bottomView.getVisibility());
        assertEquals("startClose", events.get(0));
        assertEquals("close", events.get(events.size() - 1));
    }

    @Test
    public void aShortPullSlidesBackWhenReleased() {
        int dragDistance = bottomView.getMeasuredHeight();
        // With, for example, a 200 px row and a slop of 8, this is a 58 px pull.
        pull(touchSlop + dragDistance / 4);
        settle();
        assertEquals(0, strip.getTop());
        assertFalse(events.contains("open"));
        // The strip returns by itself on release, and close is the last callback even though
        // close() was never called.
        assertEquals("close", events.get(events.size() - 1));
    }

    @Test
    public void aDenierKeepsTheStripInPlace() {
        // The denier refuses every event, so the full-length pull must record no callbacks.
        decorator.addSwipeDenier(new SwipeLayout.SwipeDenier() {
            @Override
            public boolean shouldDenySwipe(MotionEvent ev) {
                return true;
            }
        });
        pull(bottomView.getMeasuredHeight() + 100);
        assertEquals(0, strip.getTop());
        assertTrue(events.isEmpty());
    }

    @Test
    public void aDisabledSwipeKeepsTheStripInPlace() {
        decorator.setSwipeEnabled(false);
        pull(bottomView.getMeasuredHeight() + 100);
        assertEquals(0, strip.getTop());
        assertTrue(events.isEmpty());
    }

    @Test
    public void aSidewaysMoveIsLeftToTheStrip() {
        downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 400, 100, 0);
        for (int i = 1; i <= 10; i++) {
            // Each move goes 30 px left and 3 px down; after ten moves that is 300 px across
            // against 30 px down.
            touch(MotionEvent.ACTION_MOVE, 400 - 30 * i, 100 + 3 * i, 50 * i);
        }
        // The finger lifts at the last move's point, (400 - 300, 100 + 30).
        touch(MotionEvent.ACTION_UP, 100, 130, 600);
        assertEquals(0, strip.getTop());
        assertTrue(events.isEmpty());
    }

    @Test
    public void theEmptyViewFollowsTheItemCount() {
        TextView emptyView = new TextView(RuntimeEnvironment.getApplication());
        emptyView.setVisibility(View.GONE);
        decorator.setEmptyView(emptyView);
        WordsAdapter adapter = new WordsAdapter(0);
        decorator.setCellViewAdapter(adapter);
        // With zero items the empty view is expected to turn visible after the change notice.
        adapter.notifyDataSetChanged();
        assertEquals(View.VISIBLE, emptyView.getVisibility());

        // count is raised before the insert notice so getItemCount already reports 3 when the
        // notice arrives.
        adapter.count = 3;
        adapter.notifyItemRangeInserted(0, 3);
        assertEquals(View.GONE, emptyView.getVisibility());

        decorator.hideEmptyView();
        assertEquals(View.GONE, emptyView.getVisibility());
    }

    /**
     * Reports a mutable item count; each cell is a 120x120 TextView labelled with its position.
     */
    private static class WordsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        int count;

        WordsAdapter(int count) {
            this.count = count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(120, 120));
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the view.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("word " + position);
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }
}
