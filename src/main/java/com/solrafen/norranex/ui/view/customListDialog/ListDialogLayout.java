/*
 * A RelativeLayout whose height is set to the sum of its children's heights, so a dialog body
 * takes the height its content already has.
 */
package com.solrafen.norranex.ui.view.customListDialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class ListDialogLayout extends RelativeLayout {

	public ListDialogLayout(Context context) {
		super(context);
	}

	public ListDialogLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListDialogLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getHeight is the size from the last layout pass, so before the first layout every child
		// reports 0, the sum stays 0 and the parent's spec is used unchanged; later, children of
		// 40 and 120 give an EXACTLY spec of 160.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		int desiredHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			desiredHeight += child.getHeight();
		}
		if (desiredHeight != 0) {
			// The layout params are overwritten as well, so the parent keeps requesting the summed
			// height on later passes.
			getLayoutParams().height = desiredHeight;
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
