/*
 * Button for an RSS reader, holding a tab id and type, a URL and a field id for the URL. The
 * constructor string becomes its control id.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.config.FieldId;

public class RSSReaderButton extends NorranexButton {
    private String tabId = "";
    private String tabType = "";
    private String url = "";
    /**
     * Starts as FieldId.EMPTY, so it is never null unless a caller sets null.
     */
    private FieldId urlFieldId = FieldId.EMPTY;

    public RSSReaderButton(String text) {
        setControlId(text);
    }

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public void setTabType(String tabType) {
        this.tabType = tabType;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrlFieldId(FieldId urlFieldId) {
        this.urlFieldId = urlFieldId;
    }

}
