package com.solrafen.norranex.ui;

import android.app.Activity;
import android.widget.Toast;

import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.utils.LoginUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * The login handler of the login, sign-up and user update dialogs: a user who is activated is
 * logged in on the device; an error is shown to the user.
 */
public class LoginResponseHandler extends BasicLoginResponseHandler {

    private final Activity activity;
    private final String password;

    public LoginResponseHandler(Activity activity, String userName, String password, LoginResponseListener listener) {
        super(listener);
        this.activity = activity;
        this.password = password;
    }

    @Override
    protected void onLoginSuccess(UserLoginInfo userInfo) {
        if (userInfo.isActivated()) {
            LoginUtils.loginUser(userInfo, password);
        }
        super.onLoginSuccess(userInfo);
    }

    @Override
    protected void onLoginError(String message) {
        if (activity != null && StringUtils.isNotBlank(message)) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
        super.onLoginError(message);
    }
}
