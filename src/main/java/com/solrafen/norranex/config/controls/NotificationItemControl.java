/*
 * Button control constructed solely by setting its control id.
 */
package com.solrafen.norranex.config.controls;

public class NotificationItemControl extends NorranexButton {
    public NotificationItemControl(String controlId) {
        setControlId(controlId);
    }
}
