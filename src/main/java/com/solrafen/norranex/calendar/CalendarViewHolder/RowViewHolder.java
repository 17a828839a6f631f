package com.solrafen.norranex.calendar.CalendarViewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * An abstract view holder class for both section header view and content view.
 */
public abstract class RowViewHolder extends RecyclerView.ViewHolder {
	public RowViewHolder(View itemView) {
		super(itemView);
	}
}
