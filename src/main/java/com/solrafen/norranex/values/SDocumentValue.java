/*
 * Document file value that adds a preview path to the file path held by SFileValue. The preview
 * path is copied along with the file path when the value is cloned.
 */
package com.solrafen.norranex.values;

public class SDocumentValue extends SFileValue {

	public SDocumentValue() {
		super();
	}

    public SDocumentValue(String controlId) {
        super(controlId);
    }

	private String previewPath;

	public static SDocumentValue createEmpty(){
		SDocumentValue documentValue = new SDocumentValue();
		documentValue.setEmpty(true);
		return documentValue;
	}

	protected final void copyTo(final SDocumentValue other) {
    	// The parent copy brings over the path and the base state; the preview path is copied
    	// after it, so a clone ends up with both.
    	super.copyTo(other);

		other.setPreviewPath(this.getPreviewPath());
	}

	public String getPreviewPath() {
		return previewPath;
	}

	public void setPreviewPath(String previewPath) {
		this.previewPath = previewPath;
	}

	@Override
    public SDocumentValue clone(final String newControlId) {
		SDocumentValue cloned = new SDocumentValue();
		copyTo(cloned);
		cloned.setControlId(newControlId);
		return cloned;
	}

}
