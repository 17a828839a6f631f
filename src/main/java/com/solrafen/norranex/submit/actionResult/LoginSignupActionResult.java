package com.solrafen.norranex.submit.actionResult;

import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.network.SyncCallResult;

/**
 * The outcome of a login or sign-up form: the server's answer and the credentials sent.
 */
public class LoginSignupActionResult extends ActionResult {

    private final SyncCallResult response;
    private String email;
    private String password;

    public LoginSignupActionResult(SyncCallResult response) {
        this.response = response;
    }

    /**
     * @return the text set, or else the server's error message
     */
    @Override
    public String getResult() {
        String result = super.getResult();
        if (result == null && !isSuccess() && response != null && response.hasError()) {
            result = SyncCallResult.getStringResult(response);
        }
        return result;
    }

    /**
     * @return the user the server answered with, or null if the login failed
     */
    public UserLoginInfo getUserInfo() {
        return isSuccess() ? UserLoginInfo.parseFromString(response.validResponse) : null;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
