/*
 * Carries the settings of a button that shows web content: a URL or HTML string, ids of fields
 * tied to each, flags for opening a new web tab or downloading a file, and a zip URL, code source
 * and index path. All of it is plain state, set and read through accessors. The static lookup
 * finds such a button either as the control itself or as the lone child of another control, and
 * the boolean check is built on that lookup.
 */
package com.solrafen.norranex.config.controls;

import android.app.Activity;
import android.webkit.WebView;

import java.util.HashMap;

public class BrowserButton extends NorranexButton {

    /**
     * Unset string settings read back as empty strings, not null.
     */
    private String url = "";
    private String html = "";
    private String urlFieldId = "";
    private String htmlFieldId = "";

    private boolean newWebTab;
    private boolean fileDownload;

    private String zipFileUrl = "";
    private String codeSource = "";
    private String indexPath = "";

    private String type = "";

    private Activity parentActivity = null;
    private WebView webView = null;
    private HashMap<String, String> data = null;

    private static final String TAG = BrowserButton.class.getName();

    /**
     * Copies shared button state through the NorranexButton constructor; the browser-specific
     * fields start at their defaults.
     */
    public BrowserButton(NorranexButton button) {
        super(button);
    }

    /**
     * Sets only the control id; every browser setting keeps its default until its setter is
     * called.
     */
    public BrowserButton (String controlId) {
        setControlId(controlId);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getHtml() {
        return html;
    }

    public void setUrlFieldId(String fieldId) {
        this.urlFieldId = fieldId;
    }

    public String getUrlFieldId() {
        return urlFieldId;
    }

    public void setHtmlFieldId(String fieldId) {
        this.htmlFieldId = fieldId;
    }

    public String getHtmlFieldId() {
        return htmlFieldId;
    }

    public String getZipFileUrl() {
        return zipFileUrl;
    }

    public void setZipFileUrl(String zipFileUrl) {
        this.zipFileUrl = zipFileUrl;
    }

    public String getCodeSource() {
        return codeSource;
    }

    public void setCodeSource(String codeSource) {
        this.codeSource = codeSource;
    }

    public String getIndexPath() {
        return indexPath;
    }

    public void setIndexPath(String indexPath) {
        this.indexPath = indexPath;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isNewWebTab() {
        return newWebTab;
    }

    public void setNewWebTab(boolean newTab) {
        this.newWebTab = newTab;
    }

    public boolean isFileDownload() {
        return fileDownload;
    }

    public void setFileDownload(boolean fileDownload) {
        this.fileDownload = fileDownload;
    }

    /**
     * Checks the control itself first, then a wrapper whose child list holds exactly one element
     * that is a BrowserButton. A null child list, two or more children, or a single child of
     * another type all give null. The argument must not be null, since the second branch calls
     * getControls on it.
     */
    public static BrowserButton getBrowserControl(Control buttonControl) {
        BrowserButton browserButton;
        if (buttonControl instanceof BrowserButton) {
            browserButton = (BrowserButton) buttonControl;
        } else if (buttonControl.getControls() != null && buttonControl.getControls().size() == 1 && buttonControl.getControls().get(0) instanceof BrowserButton) {
            browserButton = (BrowserButton) buttonControl.getControls().get(0);
        } else {
            browserButton = null;
        }
        return browserButton;
    }

    /**
     * True exactly when getBrowserControl would return a button, so both accept the same shapes.
     */
    public static boolean isBrowserControl(Control buttonControl) {
        return getBrowserControl(buttonControl) != null;
    }
}
