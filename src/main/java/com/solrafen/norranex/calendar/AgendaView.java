/*
 * A vertical RecyclerView list of agenda days that grows at either end as the user scrolls. The
 * scroll listener notices when the last row is in sight while scrolling down, or the first row
 * while scrolling up, and grow() posts the adapter's append or prepend to the next frame. The
 * isGrowing flag blocks further requests until that posted step has run. setAdapter hands the
 * view's own click and change holders to the adapter. notifyDataSetChanged reloads the events and
 * then scrolls back to the day that was at the top. The adapter must be set before setColors,
 * notifyDataSetChanged or setSelectedDay are called, since they use it without a null check.
 */
package com.solrafen.norranex.calendar;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The agenda mode of the calendar: a vertical list of days with their events (AgendaAdapter). More days are
 * added when the list is scrolled to either end.
 */
public class AgendaView extends RecyclerView implements CellView {

    private final LinearLayoutManager linearLayoutManager;
    private final CalendarEvents.OnItemClickEvent onItemClickEvent = new CalendarEvents.OnItemClickEvent();
    private final CalendarEvents.OnItemChangeEvent onItemChangeEvent = new CalendarEvents.OnItemChangeEvent();
    /**
     * Set by grow() and cleared by its posted runnable. While it is true, reaching an end of the
     * list is ignored, so one arrival at an end adds one block, not one block per scroll callback.
     */
    private boolean isGrowing = false;

    public AgendaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linearLayoutManager = new LinearLayoutManager(context);
        setLayoutManager(linearLayoutManager);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (getAdapter() == null || isGrowing) {
                    return;
                }
                // dy > 0 means the content moves up, toward later days. For example, with 10 rows,
                // the last visible position 9 is at least 9, so days are appended.
                if (dy > 0 && linearLayoutManager.findLastVisibleItemPosition() >= getAdapter().getItemCount() - 1) {
                    grow(true);
                } else if (dy < 0 && linearLayoutManager.findFirstVisibleItemPosition() == 0) {
                    grow(false);
                }
            }
        });
    }

    // adapters may not change in a scroll callback: add the days on the next frame
    private void grow(final boolean atEnd) {
        // Set before posting, so scroll callbacks that arrive before the runnable runs do nothing.
        isGrowing = true;
        post(new Runnable() {
            @Override
            public void run() {
                if (atEnd) {
                    getAdapter().append(getContext());
                } else {
                    getAdapter().prepend(getContext());
                }
                isGrowing = false;
            }
        });
    }

    public LinearLayoutManager getLinearLayoutManager() {
        return linearLayoutManager;
    }

    public void setAdapter(AgendaAdapter adapter) {
        // The view keeps these holder objects for its whole life, so a listener set through
        // setEventClickListener reaches the rows whether it was set before or after the adapter.
        adapter.setItemEvents(onItemClickEvent, onItemChangeEvent);
        super.setAdapter(adapter);
    }

    @Override
    public AgendaAdapter getAdapter() {
        // Any adapter set through RecyclerView's own setAdapter(Adapter) must also be an
        // AgendaAdapter, or this cast throws.
        return (AgendaAdapter) super.getAdapter();
    }

    public void setColors(int[] colors) {
        getAdapter().setCalendarColors(colors);
        getAdapter().notifyDataSetChanged();
    }

    public void setEventClickListener(CalendarListeners.OnItemClickListener listener) {
        onItemClickEvent.setOnItemClickEvent(listener);
    }

    public void setEventChangeListener(CalendarListeners.OnItemChangeListener listener) {
        onItemChangeEvent.setOnItemChangeEvent(listener);
    }

    /**
     * Takes the events again and keeps the first shown day at the top.
     */
    @Override
    public void notifyDataSetChanged() {
        AgendaAdapter adapter = getAdapter();
        // The first row's day is kept as a start time rather than a row position, because the
        // reload can add or remove rows before it.
        int firstVisible = linearLayoutManager.findFirstVisibleItemPosition();
        boolean keepDay = firstVisible != NO_POSITION;
        long firstDay = keepDay ? adapter.getAdapterItemGroup(firstVisible).getStartTimeInMillis() : 0;

        adapter.updateEventsDataSet();
        adapter.notifyDataSetChanged();
        if (keepDay) {
            linearLayoutManager.scrollToPositionWithOffset(adapter.getPosition(getContext(), firstDay), 0);
        }
    }

    @Override
    public void setSelectedDay(long dayMillis) {
        linearLayoutManager.scrollToPositionWithOffset(getAdapter().getPosition(getContext(), dayMillis), 0);
    }
}
