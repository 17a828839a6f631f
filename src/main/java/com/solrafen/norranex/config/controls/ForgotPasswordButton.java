/*
 * Button subtype adding no state; built by copying an existing button.
 */
package com.solrafen.norranex.config.controls;

public class ForgotPasswordButton extends NorranexButton {

    public ForgotPasswordButton(NorranexButton button) {
        super(button);
    }

}
