/*
 * Base value of a form control: a control id, a text value, flags for empty, enabled and default,
 * a key and a parent SFormValue. toJson writes controlId and lets subclasses add their own value
 * field through addValueFieldToJSON. Subclasses clone by creating a new instance, calling their
 * own copyTo overload, then setting the new control id.
 */
package com.solrafen.norranex.values;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SValue implements Serializable {

	private boolean empty;

	private Boolean isDefault;

	private String textValue;

	private String controlId;
	private boolean isEnabled = true;

	private String key;

	private SFormValue parentValue;

	public SValue() {
		setTextValue("");
	}

	public SValue(String controlId) {
		this.controlId = controlId;
		setTextValue("");
	}

	protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
		jsonObject.put("value", getTextValue() != null ? getTextValue() : "");
	}

	/**
	 * key and parentValue are not copied, so a clone starts with both null. Subclasses declare
	 * copyTo overloads with their own parameter type and reach this one through super.
	 */
	protected final void copyTo(SValue copyTo) {
		copyTo.controlId = this.controlId;
		copyTo.empty = this.empty;
		copyTo.isEnabled = this.isEnabled;
		copyTo.isDefault = this.isDefault;
		copyTo.textValue = this.textValue;
	}

	public String getTextValue() {
		// Null text reads as an empty string, so callers never get null here.
		return textValue != null ? textValue : "";
	}

	public void setTextValue(String value) {
		textValue = value;
	}

	@Override
	public String toString() {
		return getTextValue();
	}

	public SValue clone(String newControlId) {
		SValue clone = new SValue();
		copyTo(clone);
		clone.setControlId(newControlId);
		return clone;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		String cId = getControlId();
		jsonObject.put("controlId", cId);
		addValueFieldToJSON(jsonObject);
		return jsonObject;
	}

	public String getControlId() {
		return controlId;
	}

	public void setControlId(String controlId) {
		this.controlId = controlId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SValue sValue = (SValue) o;

		// Equality compares only the runtime class, controlId and textValue; the flags, key and
		// parent are ignored, and hashCode uses the same two fields.
		if (controlId != null ? !controlId.equals(sValue.controlId) : sValue.controlId != null)
			return false;
		if (textValue != null ? !textValue.equals(sValue.textValue) : sValue.textValue != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = controlId != null ? controlId.hashCode() : 0;
		result = 31 * result + (textValue != null ? textValue.hashCode() : 0);
		return result;
	}

	public boolean isEmpty() {
		return empty;
	}

	public void setEmpty(boolean isEmpty) {
		this.empty = isEmpty;
	}

	/**
	 * The result has a null controlId and is marked empty, which STableInputValue checks in order
	 * to skip cells in its JSON.
	 */
	public static SValue createEmpty() {
		SValue sValue = new SValue();
		sValue.setEmpty(true);
		return sValue;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public Boolean isDefault() {
		return isDefault;
	}

	public void setDefault(Boolean isDefault) {
		this.isDefault = isDefault;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public SFormValue getParentValue() {
		return parentValue;
	}

	public void setParentValue(SFormValue parentValue) {
		this.parentValue = parentValue;
	}
}
