/*
 * LinearLayout that DayAdapter.getItemContent creates as the content view of each day item.
 */
package com.solrafen.norranex.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.LinearLayout;

public class DayEventView extends LinearLayout {

    public DayEventView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

}
