/*
 * A NorranexButton subtype for clear buttons, built from an existing button or with no arguments.
 */
package com.solrafen.norranex.config.controls;

public class ClearButton extends NorranexButton {
    public ClearButton(NorranexButton button) {
        super(button);
    }

    public ClearButton() {
    }

}
