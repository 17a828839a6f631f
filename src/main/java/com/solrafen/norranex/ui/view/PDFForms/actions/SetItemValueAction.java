/*
 * Base for menu actions that compute a new string value for a PdfField and pass it, together with
 * that field, to one registered FieldValueListener.
 */
package com.solrafen.norranex.ui.view.PDFForms.actions;

import com.solrafen.norranex.ui.view.PDFForms.PdfField;

public abstract class SetItemValueAction extends ItemMenuAction {
	public interface FieldValueListener {
		void setFieldValue(PdfField itemOptions, String newValue);
	}

	protected FieldValueListener fieldValueListener;

	public SetItemValueAction(String title, PdfField itemOptions) {
		super(title, itemOptions);
	}

	/**
	 * Does nothing when no listener is set, so a value produced before setFieldValueListener is
	 * dropped.
	 */
	protected void notifyValueChanged(String newValue) {
		if (fieldValueListener != null) {
			fieldValueListener.setFieldValue(getItemOptions(), newValue);
		}
	}

	public void setFieldValueListener(FieldValueListener fieldValueListener) {
		this.fieldValueListener = fieldValueListener;
	}

}
