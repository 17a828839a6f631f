/*
 * Image value for a PDF button that also carries the PDF link and the image URLs for its
 * not-loaded and loaded states.
 */
package com.solrafen.norranex.values;

public class SPdfButtonValue extends SImageValue {
    private String pdfUrl;

    private String notLoadedImageUrl;
    private String loadedImageUrl;

    public SPdfButtonValue() {
    }

    public SPdfButtonValue(String controlId) {
        super(controlId);
    }

    @SuppressWarnings("CloneDoesntCallSuperClone")
    @Override
    public SPdfButtonValue clone(String controlId) {
        // The control id goes in through the constructor rather than setControlId; the three URL
        // fields are private to this class, so the inherited copyTo cannot reach them and they are
        // copied here.
        SPdfButtonValue clone = new SPdfButtonValue(controlId);
        copyTo(clone);
        clone.pdfUrl = pdfUrl;
        clone.notLoadedImageUrl = notLoadedImageUrl;
        clone.loadedImageUrl = loadedImageUrl;
        return clone;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getNotLoadedImageUrl() {
        return notLoadedImageUrl;
    }

    public void setNotLoadedImageUrl(String notLoadedImageUrl) {
        this.notLoadedImageUrl = notLoadedImageUrl;
    }

    public String getLoadedImageUrl() {
        return loadedImageUrl;
    }

    public void setLoadedImageUrl(String loadedImageUrl) {
        this.loadedImageUrl = loadedImageUrl;
    }
}
