package com.solrafen.norranex.calendar;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.norranex.calendar.CalendarViewHolder.ContentViewHolder;
import com.solrafen.norranex.calendar.CalendarViewHolder.EventGroupList;
import com.solrafen.norranex.calendar.CalendarViewHolder.RowViewHolder;
import com.solrafen.norranex.calendar.CellViewAdapterItem.AdapterItem;
import com.solrafen.norranex.calendar.CellViewAdapterItem.EventGroup;
import com.solrafen.norranex.calendar.CellViewAdapterItem.EventItem;
import com.solrafen.norranex.calendar.CellViewAdapterItem.NoEventItem;

/**
 * A list of days (EventGroups, shown as headers) each followed by its events (or a NoEventItem when it has
 * none), flattened into the rows of a RecyclerView. Subclasses choose the range of days and the row views.
 */
public abstract class CalendarDataAdapter extends RecyclerView.Adapter<RowViewHolder> {

    static final int VIEW_TYPE_HEADER = 0;
    static final int VIEW_TYPE_CONTENT = 1;

    protected final Context mContext;
    protected EventListAdapter eventListAdapter;
    protected final EventGroupList mEventGroups;

    // [0]: background of an event row, [1]: background of a selected event row
    private int[] mColors = {Color.WHITE, Color.LTGRAY};

    private CalendarEvents.OnItemClickEvent onItemClickEvent = new CalendarEvents.OnItemClickEvent();
    private CalendarEvents.OnItemChangeEvent onItemChangeEvent = new CalendarEvents.OnItemChangeEvent();

    public CalendarDataAdapter(Context context) {
        mContext = context;
        mEventGroups = new EventGroupList(getMaxSize());
    }

    /**
     * @return the number of days that append() and prepend() add
     */
    public abstract int getBlockSize();

    /**
     * @return the largest number of days kept; append() and prepend() drop days at the other end beyond it
     */
    public abstract int getMaxSize();

    /**
     * Adds getBlockSize() days after the last one.
     */
    public abstract void append(Context context);

    /**
     * Adds getBlockSize() days before the first one.
     */
    public abstract void prepend(Context context);

    /**
     * @return the row of the day that holds the time, -1 when there is none
     */
    public abstract int getPosition(Context context, long time);

    /**
     * @return the layout of a day's header row
     */
    public abstract int getItemHeader();

    /**
     * @return a new event row
     */
    public abstract View getItemContent(ViewGroup parent);

    abstract void bindTime(EventItem event, ContentViewHolder holder);

    protected abstract void bindTitle(AdapterItem item, RowViewHolder holder);

    public abstract void addEvent(EventItem event);

    public abstract void clearEventList();

    public void setEventListAdapter(EventListAdapter eventListAdapter) {
        this.eventListAdapter = eventListAdapter;
    }

    /**
     * Takes the events again from the event list adapter.
     */
    public void updateEventsDataSet() {
        clearEventList();
        if (eventListAdapter != null) {
            for (int i = 0, count = eventListAdapter.getCount(); i < count; i++) {
                addEvent(eventListAdapter.getItem(i));
            }
        }
    }

    public void setCalendarColors(int[] colors) {
        mColors = colors;
    }

    void setItemEvents(CalendarEvents.OnItemClickEvent clickEvent, CalendarEvents.OnItemChangeEvent changeEvent) {
        onItemClickEvent = clickEvent;
        onItemChangeEvent = changeEvent;
    }

    /**
     * @return the day (header) or event at the row
     */
    public AdapterItem getItem(int position) {
        return mEventGroups.getGroupOrItem(position);
    }

    /**
     * @return the day that the row belongs to
     */
    public EventGroup getAdapterItemGroup(int position) {
        return mEventGroups.getGroup(position);
    }

    @Override
    public int getItemCount() {
        return mEventGroups.groupAndChildrenSize();
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) instanceof EventGroup ? VIEW_TYPE_HEADER : VIEW_TYPE_CONTENT;
    }

    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(getItemHeader(), parent, false));
        }
        return new ContentViewHolder(getItemContent(parent));
    }

    @Override
    public void onBindViewHolder(RowViewHolder holder, int position) {
        AdapterItem item = getItem(position);
        if (holder instanceof ContentViewHolder) {
            ContentViewHolder contentHolder = (ContentViewHolder) holder;
            EventGroup group = getAdapterItemGroup(position);
            contentHolder.setGroupStartTime(group.getStartTimeInMillis());
            contentHolder.setGroupEndTime(group.getEndTimeInMillis());
            bindContent((EventItem) item, contentHolder);
        } else {
            bindTitle(item, holder);
        }
    }

    private void bindContent(final EventItem event, ContentViewHolder holder) {
        String desc = event.getDescription();
        boolean titleOnly = event instanceof NoEventItem || desc == null || desc.length() == 0;
        holder.getTitleAndDescLayout().setVisibility(titleOnly ? View.GONE : View.VISIBLE);
        holder.getTextViewTitleOnly().setVisibility(titleOnly ? View.VISIBLE : View.GONE);
        holder.getTextViewTitleOnly().setText(event.getTitle());
        holder.getTextViewTitle().setText(event.getTitle());
        holder.getTextViewDesc().setText(desc);
        holder.getBackground().setBackgroundColor(getEventColor(event));
        bindTime(event, holder);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickEvent.doEvent(v, event);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onItemChangeEvent.doEvent(v, event);
                return true;
            }
        });
    }

    private int getEventColor(EventItem event) {
        if (event instanceof NoEventItem) {
            return Color.TRANSPARENT;
        } else if (event.isSelected()) {
            return mColors[1];
        } else if (event.getColor() != 0) {
            return event.getColor();
        }
        return mColors[0];
    }

    static class HeaderViewHolder extends RowViewHolder {
        HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }
}
