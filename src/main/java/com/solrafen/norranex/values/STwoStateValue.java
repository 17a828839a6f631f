/*
 * Adds one checked flag to SValue, false by default, which copyTo carries into copies alongside
 * the base fields; concrete subclasses supply the rest.
 */
package com.solrafen.norranex.values;

public abstract class STwoStateValue extends SValue {

	private boolean hasChecked;

	public STwoStateValue() {
	}

	public STwoStateValue(String controlId) {
		super(controlId);
	}

	protected final void copyTo(STwoStateValue copyTo) {
		super.copyTo(copyTo);
		copyTo.hasChecked = hasChecked;
	}

	public boolean isChecked() {
		return hasChecked;
	}

	public void setChecked(boolean hasChecked) {
		this.hasChecked = hasChecked;
	}

}
