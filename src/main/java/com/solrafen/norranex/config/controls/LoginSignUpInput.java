/*
 * Abstract form input that can carry the name of a login or sign-up field read from a JSON control
 * object. The JSON constructor hands the button to FormInput first and then parses. The other
 * constructors leave the field name null until setLoginField is called.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public abstract class LoginSignUpInput extends FormInput {

    private static final String TAG = LoginSignUpInput.class.getSimpleName();
    private String loginField;
    private boolean isLoginField = false;
    private boolean isSugnupField = false;

    protected LoginSignUpInput() {
    }

    protected LoginSignUpInput(NorranexButton norranexButton) {
        super(norranexButton);
    }

    protected LoginSignUpInput(NorranexButton norranexButton, JsonObject in) {
        super(norranexButton);
        parseFromJson(in);
    }

    /**
     * The flags are reset first, so a control ends up with at most one role. loginField wins when
     * both keys are present: {"loginField":"email","signUpField":"x"} stores "email" and leaves
     * the sign-up flag false.
     */
    private void parseFromJson(JsonObject control) {
        isLoginField = false;
        isSugnupField = false;
        JsonElement login = null;
        if (control.has("loginField")) {
            login = control.get("loginField");
            isLoginField = true;
        } else if (control.has("signUpField")) {
            login = control.get("signUpField");
            isSugnupField = true;
        }
        if (login != null) {
            setLoginField(login.getAsString());
        }
    }

    public String getLoginField() {
        return loginField;
    }

    public void setLoginField(String loginField) {
        this.loginField = loginField;
    }

    public boolean isSignupField() {
        return isSugnupField;
    }
}
