/*
 * Reports a finished drop as the list positions an item moved from and to.
 */
package com.solrafen.norranex.ui.view.draganddrop;

public interface DropListener {
	void onDrop(int from, int to);
}
