/*
 * Button subtype without extra state; the constructor just passes the base button to the
 * superclass.
 */
package com.solrafen.norranex.config.controls;

public class SignupButton extends NorranexButton {

    public SignupButton(NorranexButton button) {
        super(button);
    }
}
