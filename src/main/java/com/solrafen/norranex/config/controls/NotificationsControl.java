/*
 * Button control that keeps nothing beyond its control id.
 */
package com.solrafen.norranex.config.controls;

public class NotificationsControl extends NorranexButton {
    public NotificationsControl(String controlId) {
        setControlId(controlId);
    }
}
