/*
 * Default factory that builds the day-name title views as DayNameViewImpl instances.
 */
package com.solrafen.norranex.calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;

/**
 * Default week title factory
 */
public class DefaultWeekTitleViewFactory implements DayNameViewFactory {

	@Override
	public <T extends View> T create(Context context) {
		DayNameViewImpl weekTitleView = new DayNameViewImpl(context);

		TypedArray typedArray = context.obtainStyledAttributes(new int[] { android.R.attr.selectableItemBackground });
		typedArray.recycle();
		// The unchecked cast means the caller's T must be a supertype of DayNameViewImpl, or
		// ClassCastException is thrown where the result is assigned.
		return (T) weekTitleView;
	}
}
