/*
 * Button control that only sets its control id on construction.
 */
package com.solrafen.norranex.config.controls;

public class MoreTabControl extends NorranexButton {
    public MoreTabControl(String controlId) {
        setControlId(controlId);
    }
}
