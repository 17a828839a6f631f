/*
 * Callbacks for a drag over a ListView: start and stop with the dragged view, and each move with
 * its coordinates.
 */
package com.solrafen.norranex.ui.view.draganddrop;

import android.view.View;
import android.widget.ListView;

public interface DragListener {

	void onStartDrag(View mDragView);
	void onStopDrag(View mDragView);
	void onDrag(int x, int y, ListView list);

}
