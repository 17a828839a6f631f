/*
 * Button built from a control id alone, with tab id and tab type strings that start empty.
 */
package com.solrafen.norranex.config.controls;

public class ListButton extends NorranexButton {

    /**
     * Sets only the control id; it does not copy from another button.
     */
    public ListButton(final String controlId) {
        setControlId(controlId);
    }

    private String tabId = "";
    private String tabType = "";

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public void setTabType(String tabType) {
        this.tabType = tabType;
    }
}
