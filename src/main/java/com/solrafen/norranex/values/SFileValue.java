/*
 * Base for file values: it keeps a path, compares and hashes values by that path, and falls back
 * to the path for text and JSON output.
 */
package com.solrafen.norranex.values;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SFileValue extends SValue {

	private String path;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	protected final void copyTo(final SFileValue other) {
    	super.copyTo(other);

    	other.path = this.path;
	}

	public SFileValue() {
		super();
	}

	public SFileValue(String controlId) {
		super(controlId);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Values equal only when they are of the exact same class and have equal paths, with null
		// matching null; the control id is not compared.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		SFileValue that = (SFileValue) o;

		return !(path != null ? !path.equals(that.path) : that.path != null);

	}

	@Override
	public int hashCode() {
		return path != null ? path.hashCode() : 0;
	}

	@Override
	public String getTextValue() {
		String result = super.getTextValue();
		// The inherited text is used when it is non-empty. Otherwise the path is returned, or ""
		// when there is no path.
		if (!StringUtils.isNotEmpty(result)) {
			if (path != null) {
				result = path;
			} else {
				result = "";
			}
		}
		return result;
	}

	@Override
	protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
		// When the path is null, org.json's put removes the "value" key instead of storing it.
		jsonObject.put("value", getPath());
	}
}
