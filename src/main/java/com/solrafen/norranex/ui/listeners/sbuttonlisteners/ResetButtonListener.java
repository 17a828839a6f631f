/*
 * Resets the form view given at construction and then clears its saved data; if the view is not a
 * FormView, the click does nothing.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.view.View;

import com.solrafen.norranex.ui.view.form.FormView;

public class ResetButtonListener implements Executor {

	private View parentView;

	public ResetButtonListener(View parentView) {
		this.parentView = parentView;
	}

	@Override
	public void execute() {
		if (parentView instanceof FormView) {
			((FormView) parentView).reset(true);
			((FormView) parentView).resetSavedData();
		}
	}

}
