/*
 * Button control that exposes its field id through HasFieldId and holds a URL and a second icon.
 * It is built either by copying another button or from a control id.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.config.FieldId;

public class PDFViewerControl extends NorranexButton implements HasFieldId {

	private static final String TAG = PDFViewerControl.class.getName();

	/**
	 * With these defaults, getFieldId and getUrl return null only if a setter was passed null.
	 */
	private FieldId fieldId = FieldId.EMPTY;
	private String url = "";
	private String icon2 = "";

	public PDFViewerControl(NorranexButton other) {
		super(other);
	}

	public PDFViewerControl(String controlId) {
		setControlId(controlId);
	}

	public FieldId getFieldId() {
		return fieldId;
	}

	public void setFieldId(FieldId fieldId) {
		this.fieldId = fieldId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}


	public void setIcon2(String icon2) {
		this.icon2 = icon2;
	}
}
