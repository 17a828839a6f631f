/*
 * Button subtype that adds no state and is built from an existing button.
 */
package com.solrafen.norranex.config.controls;

public class CustomButton extends NorranexButton {
    public CustomButton(NorranexButton button) {
        super(button);
    }
}
