/*
 * Guards a payment button click behind login. An authorized user gets the base form push, and
 * anyone else sees a modal dialog that offers to log in. Choosing login opens the configured
 * default login form through the form manager when one is set, or else shows LoginFragment as a
 * dialog. Neither choice in the dialog re-runs the payment action, so it needs another click.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.ui.fragments.LoginFragment;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;

import org.apache.commons.lang3.StringUtils;

public class SPaymentFormButtonClick extends SFormButtonClick {

    /**
     * It must be an Activity, because showLoginForm casts it to reach the fragment manager.
     */
    private Context context;

    public SPaymentFormButtonClick(Context context, String controlId, SFormValue formValue, String key) {
        super(controlId, formValue, key);
        this.context = context;
    }

    @Override
    public void execute() {
        if (!userIsAuthorized()) {
            showNeedToLoginDialog();
        } else {
            super.execute();
        }
    }

    private boolean userIsAuthorized() {
        UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
        // This is an identity check, so only the EMPTY_USER instance itself counts as logged out.
        return userInfo != UserLoginInfo.EMPTY_USER;
    }

    private void showNeedToLoginDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(Utils.getLocalString("warning", "Warning"));
        alertBuilder.setMessage(Utils.getLocalString("loginAlertText", "Log in to your account to complete this action"));
        alertBuilder.setPositiveButton(
                Utils.getLocalString("loginButton", "Login"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showLoginForm();
                    }
                }).setNegativeButton(
                Utils.getLocalString("cancelButton", "Cancel"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setCancelable(false).show();
    }

    private void showLoginForm() {
        // The cast throws ClassCastException if the stored context is not an Activity.
        FragmentTransaction ft = ((Activity) context).getFragmentManager().beginTransaction();
        Config config = NorranexApplication.getConfig();
        // isNotBlank means an id made only of whitespace also falls back to LoginFragment.
        if (StringUtils.isNotBlank(config.getDefaultLoginFormId())) {
            SFormValue sFormValue = new SFormValue(config.getDefaultLoginFormId());
            // Unlike the base class path, this value is pushed without a datasource item and
            // without a navigation action.
            NorranexApplication.getFormManager().pushForm(sFormValue);
        } else {
            LoginFragment loginFragment = new LoginFragment();
            loginFragment.show(ft, "user_info_fragment");
        }
    }
}
