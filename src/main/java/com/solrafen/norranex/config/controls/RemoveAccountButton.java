/*
 * Button subtype with no fields of its own; its constructor only hands the base button to the
 * superclass.
 */
package com.solrafen.norranex.config.controls;

public class RemoveAccountButton extends NorranexButton {

    public RemoveAccountButton(NorranexButton button) {
        super(button);
    }
}
