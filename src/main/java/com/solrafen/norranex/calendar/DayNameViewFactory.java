package com.solrafen.norranex.calendar;

import android.content.Context;
import android.view.View;

/**
 * Interface to create a view with day name
 * 
 */
public interface DayNameViewFactory {

	<T extends View> T create(Context context);
}
