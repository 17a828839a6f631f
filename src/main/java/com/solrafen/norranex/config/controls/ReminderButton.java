/*
 * Button subtype with no state of its own; its constructor passes the given button to the
 * superclass.
 */
package com.solrafen.norranex.config.controls;

public class ReminderButton extends NorranexButton {

    public ReminderButton(NorranexButton button) {
        super(button);
    }
}
