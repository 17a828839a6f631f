/*
 * Keeps data source, tab id and tab type strings, each starting empty and only writable here; the
 * constructor sets the control id through the inherited setter.
 */
package com.solrafen.norranex.config.controls;

public class NearbyButton extends NorranexButton {

    private String dataSource = "";
    private String tabId = "";
    private String tabType = "";

    public NearbyButton(String controlId) {
        setControlId(controlId);
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public void setTabType(String tabType) {
        this.tabType = tabType;
    }

}
