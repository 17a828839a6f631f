package com.solrafen.norranex.values;

/**
 * Holds seven settings for a web view control beside the base fields: a URL, inline HTML, a code
 * source, a zip file URL with an index path, and flags for a new tab and PDF viewing. It adds no
 * JSON field of its own, so toJson writes only the inherited text value. clone builds a new
 * instance, copies the base fields and all seven settings through copyTo, then sets the new
 * control id.
 */
public class SWebViewValue extends SValue {

    private boolean newWebTab;
    private boolean isPDFViewer;
    private String url;
    private String html;
    private String codeSource;
    private String zipFileUrl;
    private String indexPath;

    /**
     * Runs the SValue copy first, then copies the seven fields here; key and parentValue stay
     * unset in the copy because the base copy skips them.
     */
    protected final void copyTo(SWebViewValue copyTo) {
        super.copyTo(copyTo);
        copyTo.newWebTab = this.newWebTab;
        copyTo.isPDFViewer = this.isPDFViewer;
        copyTo.url = this.url;
        copyTo.html = this.html;
        copyTo.codeSource = this.codeSource;
        copyTo.zipFileUrl = this.zipFileUrl;
        copyTo.indexPath = this.indexPath;
    }

    public SWebViewValue() {
    }

    public SWebViewValue(String controlId) {
        super(controlId);
    }

    public boolean isNewWebTab() {
        return newWebTab;
    }

    public void setNewWebTab(boolean newWebTab) {
        this.newWebTab = newWebTab;
    }

    public boolean isPDFViewer() {
        return isPDFViewer;
    }

    public void setPDFViewer(boolean PDFViewer) {
        isPDFViewer = PDFViewer;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getCodeSource() {
        return codeSource;
    }

    public void setCodeSource(String codeSource) {
        this.codeSource = codeSource;
    }

    public String getZipFileUrl() {
        return zipFileUrl;
    }

    public void setZipFileUrl(String zipFileUrl) {
        this.zipFileUrl = zipFileUrl;
    }

    public String getIndexPath() {
        return indexPath;
    }

    public void setIndexPath(String indexPath) {
        this.indexPath = indexPath;
    }

    @Override
    public SWebViewValue clone(String newControlId) {
        SWebViewValue clone = new SWebViewValue();
        copyTo(clone);
        clone.setControlId(newControlId);
        return clone;
    }
}
