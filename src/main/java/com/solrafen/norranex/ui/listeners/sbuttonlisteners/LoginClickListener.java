/*
 * Starts a login in one of three ways, chosen by the button's mode string. "OAuth" starts the
 * OAuth flow through the shared requestor with the button's consumer id. Any other mode, null
 * included, submits the enclosing form when the parent is a FormView whose control is a
 * LoginControl. "General" mode, or a button outside such a form, falls back to the app's default
 * login form if the config names one, and otherwise to a LoginFragment dialog.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.view.View;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.LoginButton;
import com.solrafen.norranex.config.controls.LoginControl;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.interfaces.LoginListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.OAuthHelper;
import com.solrafen.norranex.ui.fragments.LoginFragment;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.values.SFormValue;

import org.apache.commons.lang3.StringUtils;

public class LoginClickListener implements Executor {
    private Activity activity;
    private LoginButton loginButton;
    private View parentView;

    public LoginClickListener(Activity activity, LoginButton loginButton, View parentView) {
        this.activity = activity;
        this.loginButton = loginButton;
        this.parentView = parentView;
    }

    @Override
    public void execute() {
        String mode = loginButton.getMode();
        // The match is exact and case-sensitive, so "oauth" does not take this branch.
        if ("OAuth".equals(mode)) {
            OAuthHelper.startOAuth(NewNorranexRequestor.getSharedInstance(),
                    null, loginButton.getConsumerId(),
                    activity, new AsyncHandler<String>() {
                        @Override
                        public void onSuccess(String result) {
                        }

                        @Override
                        public void onError(Exception e) {
                        }
                    });
        } else if (!"General".equals(mode) && parentView instanceof FormView && ((FormView) parentView).getControl() instanceof LoginControl) {
            ((FormView) parentView).formSubmit();
        } else {
            final Config config = NorranexApplication.getConfig();
            // A null config, or a default form id that is null, empty or whitespace, counts as
            // having no default form.
            boolean isDefaultLoginForm = config != null && StringUtils.isNotBlank(config.getDefaultLoginFormId());
            if (isDefaultLoginForm) {
                SFormValue value = new SFormValue(config.getDefaultLoginFormId());
                // The default login form is pushed as a fresh SFormValue built from just that form
                // id.
                NorranexApplication.getFormManager().pushForm(value);
            } else {
                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                // The fragment gets the operation name and the consumer id as a string. A null
                // consumer id becomes "", never "null".
                LoginFragment loginFragment = LoginFragment.newInstance(loginButton.getOperationName(),
                        loginButton.getConsumerId() == null ? "" : loginButton.getConsumerId().toString());
                loginFragment.setLoginListener(new LoginListener() {
                    @Override
                    public void onLogin(UserLoginInfo userInfo) {
                        // the dialog's LoginResponseHandler has logged the user in and announced it
                    }
                });
                // The fragment is shown as a dialog under the tag "dialog" through a transaction
                // from the activity's fragment manager.
                loginFragment.show(ft, "dialog");
            }
        }
    }
}
