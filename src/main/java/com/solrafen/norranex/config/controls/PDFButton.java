/*
 * Button control holding a field id, a URL and a second image URL, copied from another button on
 * construction and filled in through setters.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.config.FieldId;

public class PDFButton extends NorranexButton {

	private static final String TAG = PDFViewerControl.class.getName();

	/**
	 * The field id starts as FieldId.EMPTY rather than null, and the URL starts as an empty
	 * string.
	 */
	private FieldId fieldId = FieldId.EMPTY;
	private String url = "";
	private String imageUrl2;

	public PDFButton(NorranexButton other) {
		super(other);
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

    public void setImageUrl2(String imageUrl2) {
        this.imageUrl2 = imageUrl2;
    }

	public String getImageUrl2() {
		return imageUrl2;
	}
}
