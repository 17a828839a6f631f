package com.solrafen.norranex.config.controls;

/**
 * A sign-up form ("SignupFormButton", "SignupFormTab"); like a login form it may be the app's
 * default one and may use a custom operation.
 */
public class SignUpControl extends LoginControl {

    public SignUpControl(NorranexButton norranexButton) {
        super(norranexButton);
    }
}
