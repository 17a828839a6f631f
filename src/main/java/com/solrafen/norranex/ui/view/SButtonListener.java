package com.solrafen.norranex.ui.view;

public interface SButtonListener {

	/**
	 * Called when the button of the given view is clicked
	 * @param view - view instance which button is clicked
	 */
	boolean onSButtonClick(SView view);
}
