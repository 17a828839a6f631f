/*
 * Holds the views of one calendar content row, each looked up once by resource id from the
 * inflated item view, together with a start and end time in milliseconds that the binding code
 * sets. The getters hand these views back so a binder can fill the row without repeating the
 * lookups. The two times are plain storage with no checks, and they stay zero until their setters
 * are called.
 */
package com.solrafen.norranex.calendar.CalendarViewHolder;

import android.view.View;
import android.widget.TextView;

import com.solrafen.norranex.calendar.R;

public class ContentViewHolder extends RowViewHolder {

    final TextView textViewTitle;
    final TextView textViewDesc;
    final TextView textViewTime;
    final View background;
    final TextView textViewTitleOnly;
    final View titleAndDescLayout;
    private long mTimeStartMillis;
    private long mTimeEndMillis;

    /**
     * findViewById returns null for any id that the inflated layout lacks, so the matching final
     * field would hold null for the life of the holder.
     */
    public ContentViewHolder(View itemView) {
        super(itemView);
        textViewTitle = itemView.findViewById(R.id.text_view_title);
        textViewDesc = itemView.findViewById(R.id.text_view_desc);
        textViewTime = itemView.findViewById(R.id.text_view_time);
        background = itemView.findViewById(R.id.item_content_background);
        textViewTitleOnly = itemView.findViewById(R.id.text_view_title_only);
        titleAndDescLayout = itemView.findViewById(R.id.title_and_desc);
    }

    public void setGroupStartTime(long mTimeMillis) {
        this.mTimeStartMillis = mTimeMillis;
    }

    public long getGroupStartTime() {
        return mTimeStartMillis;
    }

    public void setGroupEndTime(long mTimeMillis) {
        this.mTimeEndMillis = mTimeMillis;
    }

    public long getGroupEndTime() {
        return mTimeEndMillis;
    }

    public TextView getTextViewTitle() {
        return textViewTitle;
    }

    public TextView getTextViewDesc() {
        return textViewDesc;
    }

    public TextView getTextViewTime() {
        return textViewTime;
    }

    public View getBackground() {
        return background;
    }

    public TextView getTextViewTitleOnly() {
        return textViewTitleOnly;
    }

    public View getTitleAndDescLayout() {
        return titleAndDescLayout;
    }
}
