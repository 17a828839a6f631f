/*
 * File value typed as an image, adding only a clone that keeps that type and a factory for a value
 * already flagged empty.
 */
package com.solrafen.norranex.values;

public class SImageValue extends SFileValue {

	public SImageValue() {
		super();
	}

    public SImageValue(String controlId) {
        super(controlId);
    }

	@Override
    public SImageValue clone(final String newControlId) {
		SImageValue cloned = new SImageValue();
		copyTo(cloned);
		cloned.setControlId(newControlId);
		return cloned;
	}

	public static SImageValue createEmpty(){
		SImageValue imageValue = new SImageValue();
		imageValue.setEmpty(true);
		return imageValue;
	}
}
