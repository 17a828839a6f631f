/*
 * A checkable text view that shows a day name, centred by gravity on every API level and also by
 * text alignment from API 17.
 */
package com.solrafen.norranex.calendar;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.widget.CheckedTextView;

public class DayNameViewImpl extends CheckedTextView {

	public DayNameViewImpl(Context context) {
		super(context);
		init();
	}

	private void init() {
		setGravity(Gravity.CENTER);

		// setTextAlignment exists only from API 17, so older devices rely on gravity alone.
		if (Build.VERSION.SDK_INT >= 17) {
			setTextAlignment(TEXT_ALIGNMENT_CENTER);
		}
	}

	public void setDayName(String dayName) {
		setText(dayName);
	}

}
