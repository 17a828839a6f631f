/*
 * Draws a scrollable grid of days straight onto a Canvas. onDraw works out which day columns are
 * in sight from currentDay and the sideways offset xOffset, and gets their events through the
 * loader, caching each period in loadedPeriods. It splits the events into whole-day events and
 * timed events, then paints the hour grid, the hour labels and the header. The visible rectangle
 * of each drawn event is recorded in eventRects, and onTap searches it, so taps find only what the
 * last drawing showed. Touches go through a GestureDetector: a horizontal drag moves xOffset and
 * ends by shifting currentDay by whole days, while a vertical drag moves gridScrollY, which an
 * OverScroller carries on after a fling.
 */
package com.solrafen.norranex.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.solrafen.norranex.calendar.CellViewAdapterItem.EventItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows one or more consecutive days side by side on a 24-hour grid, with their events as boxes from start to
 * end time (events that cover a whole day go to a row under the day's title). Events come from a WeekViewLoader
 * (a MonthLoader: a month at a time), kept until notifyDataSetChanged(). The grid scrolls up and down; a
 * sideways drag or fling moves to the days before or after. Taps and long presses on events or on empty hours
 * go to the listeners.
 */
public class WeekView extends View {

    public interface EventClickListener {
        void onEventClick(EventItem event, RectF eventRect);
    }

    public interface EventLongPressListener {
        void onEventLongPress(EventItem event, RectF eventRect);
    }

    public interface EmptyViewClickListener {
        /**
         * @param time the day and the hour and minute at the place that was tapped
         */
        void onEmptyViewClicked(Calendar time);
    }

    public interface EmptyViewLongPressListener {
        void onEmptyViewLongPress(Calendar time);
    }

    /**
     * Values of dragDirection: it is reset at each touch down and fixed by the first scroll step
     * of the gesture.
     */
    private static final int DRAG_NONE = 0;
    private static final int DRAG_HORIZONTAL = 1;
    private static final int DRAG_VERTICAL = 2;
    private static final int HOURS = 24;

    private static final int GRID_LINE_COLOR = 0xffdddddd;
    private static final int HEADER_BACKGROUND_COLOR = 0xfff5f5f5;
    private static final int TEXT_COLOR = 0xff666666;
    private static final int TODAY_TEXT_COLOR = 0xff2196f3;
    private static final int TODAY_BACKGROUND_COLOR = 0x102196f3;

    /**
     * The first day shown; scrollToActive() brings its hour into sight.
     */
    protected final Calendar currentDay = CalendarHelper.getCalendar();

    /**
     * The columns share the width to the right of the time column. For example, a 1080 px view
     * with a 120 px time column gives about 137 px per day with 7 days.
     */
    private int numberOfVisibleDays = 7;
    private WeekViewLoader weekViewLoader;
    /**
     * Keyed by the floored period index. A null result from the loader is stored too, so a period
     * with no events is not asked for again until notifyDataSetChanged or a new listener clears
     * the cache.
     */
    private final SparseArray<List<? extends EventItem>> loadedPeriods = new SparseArray<>();
    /**
     * Rebuilt on each onDraw in drawing order. onTap searches it from the end, so the box drawn
     * last (topmost) wins.
     */
    private final List<EventRect> eventRects = new ArrayList<>();

    private int defaultEventColor = 0xff9fc6e7;
    private int selectedEventColor = 0xff3c93d9;

    private EventClickListener eventClickListener;
    private EventLongPressListener eventLongPressListener;
    private EmptyViewClickListener emptyViewClickListener;
    private EmptyViewLongPressListener emptyViewLongPressListener;

    private final float hourHeight;
    private final float padding;
    private final float allDayEventHeight;
    private final String[] hourLabels = new String[HOURS];
    private float timeColumnWidth;
    /**
     * Recomputed on each onDraw from the largest number of whole-day events in any visible day.
     * Until the first drawing it holds only the title row. getMaxScroll and getTimeFromPoint use
     * the last drawn value.
     */
    private float headerHeight;
    /**
     * Pixels of the 24-hour grid scrolled above the header: 0 shows midnight at the top. The value
     * is kept within 0 to getMaxScroll().
     */
    private float gridScrollY;
    /**
     * Sideways drag in pixels: a positive value moves the days right, so earlier days come in from
     * the left. It is reset to 0 whenever currentDay moves.
     */
    private float xOffset;
    private int dragDirection = DRAG_NONE;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint eventTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    private final OverScroller scroller;

    public WeekView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        hourHeight = 56 * density;
        padding = 4 * density;
        textPaint.setTextSize(12 * scaledDensity);
        textPaint.setColor(TEXT_COLOR);
        eventTextPaint.setTextSize(12 * scaledDensity);
        allDayEventHeight = eventTextPaint.getFontSpacing() + 2 * padding;
        headerHeight = textPaint.getFontSpacing() + 2 * padding;

        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
        // The labels use the device's time format for each hour of today. The widest label, plus
        // padding on both sides, sets the width of the time column.
        Calendar hour = CalendarHelper.setStartOfDay(CalendarHelper.getCalendar());
        float labelWidth = 0;
        for (int i = 0; i < HOURS; i++) {
            hour.set(Calendar.HOUR_OF_DAY, i);
            hourLabels[i] = timeFormat.format(hour.getTime());
            labelWidth = Math.max(labelWidth, textPaint.measureText(hourLabels[i]));
        }
        timeColumnWidth = labelWidth + 2 * padding;

        gestureDetector = new GestureDetector(context, gestureListener);
        scroller = new OverScroller(context);
    }

    public void setOnEventClickListener(EventClickListener listener) {
        eventClickListener = listener;
    }

    public void setEventLongPressListener(EventLongPressListener listener) {
        eventLongPressListener = listener;
    }

    public void setEmptyViewClickListener(EmptyViewClickListener listener) {
        emptyViewClickListener = listener;
    }

    public void setEmptyViewLongPressListener(EmptyViewLongPressListener listener) {
        emptyViewLongPressListener = listener;
    }

    /**
     * Events are asked for month by month from the listener.
     */
    public void setMonthChangeListener(MonthLoader.MonthChangeListener listener) {
        weekViewLoader = new MonthLoader(listener);
        // Periods loaded through the old listener are dropped.
        loadedPeriods.clear();
        invalidate();
    }

    /**
     * Forgets the loaded events; they are asked for again on the next drawing.
     */
    public void notifyDataSetChanged() {
        loadedPeriods.clear();
        invalidate();
    }

    public void setDefaultEventColor(int color) {
        defaultEventColor = color;
        invalidate();
    }

    public void setSelectedEventColor(int color) {
        selectedEventColor = color;
        invalidate();
    }

    public void setNumberOfVisibleDays(int numberOfVisibleDays) {
        this.numberOfVisibleDays = numberOfVisibleDays;
        invalidate();
    }

    /**
     * Shows currentDay as the first day, scrolled to its hour.
     */
    public void scrollToActive() {
        scroller.forceFinished(true);
        xOffset = 0;
        // For example, a currentDay at 9:xx with 56 dp hours gives 504 dp. If that is past the end
        // of the grid, onDraw clamps it.
        gridScrollY = currentDay.get(Calendar.HOUR_OF_DAY) * hourHeight;
        invalidate();
    }

    private float getDayWidth() {
        return (getWidth() - timeColumnWidth) / numberOfVisibleDays;
    }

    private float getMaxScroll() {
        // The full grid height minus the space below the header. For example, 24 * 56 = 1344 dp
        // against 700 dp of room gives 644 dp, and 0 when the whole grid fits.
        return Math.max(0, HOURS * hourHeight - (getHeight() - headerHeight));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private Calendar getDay(int column) {
        // The column counts days from currentDay and may be negative, for the day that shows
        // during a drag to the right. Calendar.add carries the date across month and year ends.
        Calendar day = CalendarHelper.setStartOfDay(CalendarHelper.getCalendar(currentDay.getTimeInMillis()));
        day.add(Calendar.DAY_OF_MONTH, column);
        return day;
    }

    private List<EventItem> getEventsOfDay(Calendar day) {
        List<EventItem> events = new ArrayList<>();
        if (weekViewLoader == null) {
            return events;
        }
        // For a MonthLoader, the fraction is the position of the day within its month, so flooring
        // gives year * 12 + month. For example, day 15 of a 31-day month with month index 2 gives
        // Y*12+2+14/31, which floors to Y*12+2.
        int period = (int) Math.floor(weekViewLoader.toWeekViewPeriodIndex(day));
        List<? extends EventItem> periodEvents;
        int index = loadedPeriods.indexOfKey(period);
        if (index < 0) {
            periodEvents = weekViewLoader.onLoad(period);
            loadedPeriods.put(period, periodEvents);
        } else {
            periodEvents = loadedPeriods.valueAt(index);
        }
        if (periodEvents != null) {
            long dayStart = day.getTimeInMillis();
            long dayEnd = CalendarHelper.setEndOfDay(CalendarHelper.getCalendar(dayStart)).getTimeInMillis();
            for (EventItem event : periodEvents) {
                if (BaseEventListAdapter.isInPeriod(event, dayStart, dayEnd)) {
                    events.add(event);
                }
            }
        }
        return events;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Cleared first, so taps find only what this drawing shows. When the early return below is
        // taken, nothing is tappable.
        eventRects.clear();
        float width = getWidth();
        float height = getHeight();
        float dayWidth = getDayWidth();
        // The width is zero or less before layout, or when the time column takes the whole width.
        if (dayWidth <= 0) {
            return;
        }

        // the days in sight: during a sideways drag, parts of one more day show
        int firstColumn = (int) Math.floor(-xOffset / dayWidth);
        // For example, with 7 days of 100 px: xOffset 0 gives columns 0..6; xOffset 30 gives -1..6
        // (8 columns); xOffset -30 gives 0..7.
        int lastColumn = (int) Math.ceil(numberOfVisibleDays - xOffset / dayWidth) - 1;
        int columns = lastColumn - firstColumn + 1;

        long[] dayStarts = new long[columns];
        long[] dayEnds = new long[columns];
        List<List<EventItem>> allDayEvents = new ArrayList<>();
        List<List<EventItem>> timedEvents = new ArrayList<>();
        int allDayRows = 0;
        for (int c = 0; c < columns; c++) {
            Calendar day = getDay(firstColumn + c);
            dayStarts[c] = day.getTimeInMillis();
            dayEnds[c] = CalendarHelper.setEndOfDay(day).getTimeInMillis();
            List<EventItem> allDay = new ArrayList<>();
            List<EventItem> timed = new ArrayList<>();
            for (EventItem event : getEventsOfDay(CalendarHelper.getCalendar(dayStarts[c]))) {
                if (event.getDisplayType(dayStarts[c], dayEnds[c]) == 1) {
                    allDay.add(event);
                } else {
                    timed.add(event);
                }
            }
            allDayEvents.add(allDay);
            timedEvents.add(timed);
            // The header gets as many rows as the busiest visible day, so whole-day rows line up
            // across all the days.
            allDayRows = Math.max(allDayRows, allDay.size());
        }

        float dateHeight = textPaint.getFontSpacing() + 2 * padding;
        // For example, with no whole-day events the header is only the title row; with 2 rows it
        // is title + 2 * allDayEventHeight + padding.
        headerHeight = dateHeight + allDayRows * allDayEventHeight + (allDayRows > 0 ? padding : 0);
        // Clamped again because a change in header height changes the largest scroll.
        gridScrollY = clamp(gridScrollY, 0, getMaxScroll());
        // The y of the 00:00 line; hour h lies at midnightY + h * hourHeight.
        float midnightY = headerHeight - gridScrollY;

        // the hours of the days and their events
        RectF gridClip = new RectF(timeColumnWidth, headerHeight, width, height);
        canvas.save();
        // Clipping keeps the scrolled grid and its event boxes out of the header and the time
        // column.
        canvas.clipRect(gridClip);
        for (int c = 0; c < columns; c++) {
            if (DateUtils.isToday(dayStarts[c])) {
                float left = timeColumnWidth + xOffset + (firstColumn + c) * dayWidth;
                paint.setColor(TODAY_BACKGROUND_COLOR);
                canvas.drawRect(left, headerHeight, left + dayWidth, height, paint);
            }
        }
        paint.setColor(GRID_LINE_COLOR);
        // h runs up to HOURS, so 25 lines are drawn and the bottom of the last hour is closed.
        for (int h = 0; h <= HOURS; h++) {
            float y = midnightY + h * hourHeight;
            canvas.drawLine(timeColumnWidth, y, width, y, paint);
        }
        for (int c = 0; c < columns; c++) {
            float left = timeColumnWidth + xOffset + (firstColumn + c) * dayWidth;
            canvas.drawLine(left, headerHeight, left, height, paint);
            drawTimedEvents(canvas, timedEvents.get(c), dayStarts[c], dayEnds[c], left, dayWidth, midnightY, gridClip);
        }
        canvas.restore();

        // the hour labels
        canvas.save();
        canvas.clipRect(0, headerHeight, timeColumnWidth, height);
        textPaint.setColor(TEXT_COLOR);
        // Hour 0 gets no label. Each label is right-aligned against the grid and centred on its
        // line by moving the baseline by half of (ascent + descent).
        for (int h = 1; h < HOURS; h++) {
            float y = midnightY + h * hourHeight;
            canvas.drawText(hourLabels[h], timeColumnWidth - padding - textPaint.measureText(hourLabels[h]),
                    y - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
        canvas.restore();

        // the days' titles and the events that take them whole
        paint.setColor(HEADER_BACKGROUND_COLOR);
        // Painted across the full width, so the corner above the time column is covered as well.
        canvas.drawRect(0, 0, width, headerHeight, paint);
        RectF headerClip = new RectF(timeColumnWidth, 0, width, headerHeight);
        canvas.save();
        canvas.clipRect(headerClip);
        for (int c = 0; c < columns; c++) {
            float left = timeColumnWidth + xOffset + (firstColumn + c) * dayWidth;
            String title = DateUtils.formatDateTime(getContext(), dayStarts[c], DateUtils.FORMAT_SHOW_WEEKDAY
                    | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR
                    | DateUtils.FORMAT_ABBREV_MONTH);
            textPaint.setColor(DateUtils.isToday(dayStarts[c]) ? TODAY_TEXT_COLOR : TEXT_COLOR);
            // The ascent is negative, so the top of the text sits one padding below the view's
            // top.
            canvas.drawText(title, left + (dayWidth - textPaint.measureText(title)) / 2, padding - textPaint.ascent(), textPaint);

            List<EventItem> allDay = allDayEvents.get(c);
            for (int row = 0; row < allDay.size(); row++) {
                float top = dateHeight + row * allDayEventHeight;
                RectF rect = new RectF(left + 1, top + 1, left + dayWidth - 1, top + allDayEventHeight - 1);
                drawEvent(canvas, allDay.get(row), rect, headerClip);
            }
        }
        canvas.restore();
        paint.setColor(GRID_LINE_COLOR);
        canvas.drawLine(0, headerHeight, width, headerHeight, paint);
    }

    /**
     * Lays out the events of a day: events that overlap in time share the day's width in columns.
     */
    private void drawTimedEvents(Canvas canvas, List<EventItem> events, final long dayStart, final long dayEnd,
                                 float left, float dayWidth, float midnightY, RectF clip) {
        List<Placement> placements = new ArrayList<>();
        for (EventItem event : events) {
            // Start and end are clamped to this day, so an event that crosses midnight is drawn
            // only in the part that belongs to this day.
            placements.add(new Placement(event, Math.max(event.getStartTimeInMillis(), dayStart),
                    Math.min(event.getEndTimeInMillis(), dayEnd)));
        }
        // Sorted by start time; for equal starts, the longer event comes first.
        Collections.sort(placements, new Comparator<Placement>() {
            @Override
            public int compare(Placement a, Placement b) {
                if (a.start != b.start) {
                    return a.start < b.start ? -1 : 1;
                }
                return a.end == b.end ? 0 : (a.end > b.end ? -1 : 1);
            }
        });

        // A cluster is a run of events linked by overlap. columnEnds[i] is the end of the last
        // event placed in column i. Each event takes the first column that is free by its start,
        // or opens a new one. For example, 9-11, 10-12 and 11-13 take columns 0, 1 and 0, so each
        // is half the day wide.
        List<Placement> cluster = new ArrayList<>();
        List<Long> columnEnds = new ArrayList<>();
        long clusterEnd = Long.MIN_VALUE;
        for (Placement placement : placements) {
            // When the next event starts at or after the latest end so far, it cannot overlap the
            // cluster. The cluster is then drawn with its final column count, and counting starts
            // again. In the example, 13-14 starts a new cluster at full width.
            if (!cluster.isEmpty() && placement.start >= clusterEnd) {
                drawCluster(canvas, cluster, columnEnds.size(), left, dayWidth, midnightY, clip);
                cluster.clear();
                columnEnds.clear();
            }
            int column = 0;
            // A column is free when its last event ended at or before this start, so events that
            // only touch share a column.
            while (column < columnEnds.size() && columnEnds.get(column) > placement.start) {
                column++;
            }
            if (column == columnEnds.size()) {
                columnEnds.add(placement.end);
            } else {
                columnEnds.set(column, placement.end);
            }
            placement.column = column;
            cluster.add(placement);
            clusterEnd = Math.max(clusterEnd, placement.end);
        }
        if (!cluster.isEmpty()) {
            drawCluster(canvas, cluster, columnEnds.size(), left, dayWidth, midnightY, clip);
        }
    }

    private void drawCluster(Canvas canvas, List<Placement> cluster, int columns, float left, float dayWidth,
                             float midnightY, RectF clip) {
        float columnWidth = dayWidth / columns;
        float minHeight = allDayEventHeight;
        for (Placement placement : cluster) {
            float top = midnightY + getHourOfDay(placement.start) * hourHeight;
            // Boxes are at least allDayEventHeight tall, so a very short or zero-length event
            // still has room for one line of text.
            float bottom = Math.max(midnightY + getHourOfDay(placement.end) * hourHeight, top + minHeight);
            RectF rect = new RectF(left + placement.column * columnWidth + 1, top + 1,
                    left + (placement.column + 1) * columnWidth - 1, bottom - 1);
            drawEvent(canvas, placement.event, rect, clip);
        }
    }

    // hours since the start of the time's day, with fractions
    private static float getHourOfDay(long time) {
        Calendar calendar = CalendarHelper.getCalendar(time);
        // For example, 13:30:00.000 gives 13.5.
        return calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) / 60f
                + calendar.get(Calendar.SECOND) / 3600f + calendar.get(Calendar.MILLISECOND) / 3600000f;
    }

    private void drawEvent(Canvas canvas, EventItem event, RectF rect, RectF clip) {
        // A selected event takes the selected color, then the event's own color, and the default
        // when its color is 0.
        int color = event.isSelected() ? selectedEventColor
                : (event.getColor() != 0 ? event.getColor() : defaultEventColor);
        paint.setColor(color);
        canvas.drawRect(rect, paint);
        // outlined: the event color may be the list's background color
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(GRID_LINE_COLOR);
        canvas.drawRect(rect, paint);
        paint.setStyle(Paint.Style.FILL);

        float textWidth = rect.width() - 2 * padding;
        if (textWidth > 0) {
            // Weighted brightness with weights 299/587/114. For example, the default 0xff9fc6e7
            // gives 190, which is over 150, so the text is black; the selected 0xff3c93d9 gives
            // 128, so the text is white.
            boolean light = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000 > 150;
            eventTextPaint.setColor(light ? Color.BLACK : Color.WHITE);
            canvas.save();
            canvas.clipRect(rect);
            float y = rect.top + padding - eventTextPaint.ascent();
            String title = event.getTitle() == null ? "" : event.getTitle();
            canvas.drawText(TextUtils.ellipsize(title, eventTextPaint, textWidth, TextUtils.TruncateAt.END).toString(),
                    rect.left + padding, y, eventTextPaint);
            String desc = event.getDescription();
            y += eventTextPaint.getFontSpacing();
            // The description is drawn only when its whole line fits inside the box.
            if (!TextUtils.isEmpty(desc) && y + eventTextPaint.descent() <= rect.bottom) {
                canvas.drawText(TextUtils.ellipsize(desc, eventTextPaint, textWidth, TextUtils.TruncateAt.END).toString(),
                        rect.left + padding, y, eventTextPaint);
            }
            canvas.restore();
        }

        RectF visible = new RectF(rect);
        // intersect trims visible to the clip and returns false when nothing overlaps. Boxes that
        // are off-screen or hidden under the header are therefore not tappable, and listeners get
        // the trimmed rectangle.
        if (visible.intersect(clip)) {
            eventRects.add(new EventRect(event, visible));
        }
    }

    /**
     * @return the day and time at the place on the grid, null outside the grid
     */
    private Calendar getTimeFromPoint(float x, float y) {
        // For example, a 40 px header, scroll 0 and 56 px hours give y = 572 → 570 minutes → 9:30.
        float minutes = (y - headerHeight + gridScrollY) / hourHeight * 60;
        if (x < timeColumnWidth || y < headerHeight || minutes >= HOURS * 60) {
            return null;
        }
        // Uses the same column formula as onDraw, so a point in the partly shown day at the left
        // gives a negative column, which is the day before currentDay.
        int column = (int) Math.floor((x - timeColumnWidth - xOffset) / getDayWidth());
        Calendar time = getDay(column);
        time.set(Calendar.HOUR_OF_DAY, (int) minutes / 60);
        time.set(Calendar.MINUTE, (int) minutes % 60);
        return time;
    }

    private void onTap(float x, float y, boolean longPress) {
        for (int i = eventRects.size() - 1; i >= 0; i--) {
            EventRect eventRect = eventRects.get(i);
            if (eventRect.rect.contains(x, y)) {
                if (longPress) {
                    if (eventLongPressListener != null) {
                        eventLongPressListener.onEventLongPress(eventRect.event, eventRect.rect);
                    }
                } else if (eventClickListener != null) {
                    eventClickListener.onEventClick(eventRect.event, eventRect.rect);
                }
                // Returns even when no listener is set, so a tap on an event never reaches the
                // empty-view listeners.
                return;
            }
        }

        Calendar time = getTimeFromPoint(x, y);
        if (time != null) {
            if (longPress) {
                if (emptyViewLongPressListener != null) {
                    emptyViewLongPressListener.onEmptyViewLongPress(time);
                }
            } else if (emptyViewClickListener != null) {
                emptyViewClickListener.onEmptyViewClicked(time);
            }
        }
    }

    private void moveDays(int days) {
        currentDay.add(Calendar.DAY_OF_MONTH, days);
        xOffset = 0;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector runs first. During ACTION_UP it calls onFling, which already resets xOffset
        // through moveDays, so the settle below is skipped after a fling.
        boolean handled = gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // For example, with 100 px days, xOffset -160 gives round(1.6) = 2 days forward, and
        // xOffset 40 gives round(-0.4) = 0, which snaps back to the same day.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && dragDirection == DRAG_HORIZONTAL && xOffset != 0) {
            // no fling: settle on the nearest day
            moveDays(Math.round(-xOffset / getDayWidth()));
        }
        return handled || super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // While a vertical fling runs, each frame takes the scroller's new position and asks for
        // the next frame, until computeScrollOffset returns false.
        if (scroller.computeScrollOffset()) {
            gridScrollY = scroller.getCurrY();
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops a running fling, and the next scroll step picks the direction again.
            scroller.forceFinished(true);
            dragDirection = DRAG_NONE;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (dragDirection == DRAG_NONE) {
                // Chosen once per gesture from the larger part of the first step. For example, dx
                // 5 and dy 3 make the whole gesture horizontal.
                dragDirection = Math.abs(distanceX) > Math.abs(distanceY) ? DRAG_HORIZONTAL : DRAG_VERTICAL;
            }
            if (dragDirection == DRAG_HORIZONTAL) {
                // The drag is limited to one screen of days either way. For example, 7 days of 100
                // px allow ±700 px.
                float maxOffset = numberOfVisibleDays * getDayWidth();
                xOffset = clamp(xOffset - distanceX, -maxOffset, maxOffset);
            } else {
                gridScrollY = clamp(gridScrollY + distanceY, 0, getMaxScroll());
            }
            invalidate();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (dragDirection == DRAG_HORIZONTAL) {
                int days = Math.round(-xOffset / getDayWidth());
                // A fling always moves at least one day in its direction. For example, xOffset -30
                // with a left fling gives max(0, 1) = 1 day forward; xOffset 250 with a right
                // fling gives min(-2, -1) = -2.
                moveDays(velocityX < 0 ? Math.max(days, 1) : Math.min(days, -1));
            } else if (dragDirection == DRAG_VERTICAL) {
                // The velocity is negated because a finger moving up (negative velocity) moves the
                // grid toward later hours. The fling stays within 0 to getMaxScroll().
                scroller.fling(0, (int) gridScrollY, 0, (int) -velocityY, 0, 0, 0, (int) getMaxScroll());
                ViewCompat.postInvalidateOnAnimation(WeekView.this);
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            onTap(e.getX(), e.getY(), false);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A press that has already started a drag is not taken as a long press.
            if (dragDirection == DRAG_NONE) {
                onTap(e.getX(), e.getY(), true);
            }
        }
    };

    private static class EventRect {
        final EventItem event;
        final RectF rect;

        EventRect(EventItem event, RectF rect) {
            this.event = event;
            this.rect = rect;
        }
    }

    /**
     * start and end are the event's times clamped to the day being drawn. drawTimedEvents sets
     * column before the placement is drawn.
     */
    private static class Placement {
        final EventItem event;
        final long start;
        final long end;
        int column;

        Placement(EventItem event, long start, long end) {
            this.event = event;
            this.start = start;
            this.end = end;
        }
    }
}
