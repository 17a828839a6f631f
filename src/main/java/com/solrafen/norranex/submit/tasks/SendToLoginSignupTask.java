/*
 * Shared base for tasks that log in or sign up a user from a submitted form. run checks
 * connectivity, then sendAction asks the subclass to build LoginParams from the form with
 * makeParams and stores them. It then has the subclass perform the call with sentToServer and
 * hands the SyncCallResult to BasicLoginResponseHandler, whose listener fills a
 * LoginSignupActionResult. makeParams must run before sentToServer, because subclasses read the
 * stored params through getParams.
 */
package com.solrafen.norranex.submit.tasks;

import android.util.Log;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.network.SyncCallResult;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.submit.actionResult.LoginSignupActionResult;
import com.solrafen.norranex.ui.BasicLoginResponseHandler;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

abstract class SendToLoginSignupTask extends FormSubmitTask {

    public static final String TAG = SendToLoginSignupTask.class.getSimpleName();

    /**
     * Assigned in sendAction before sentToServer and parseLoginResponse run. getParams returns
     * null before the first send.
     */
    private LoginParams params;

    public SendToLoginSignupTask(FormAction action, SFormValue formValue) {
        super(action, formValue);
    }

    @Override
    public void run() {
        if (Utils.isConnected()) {
            // When offline, neither the finished flag nor an action result is set.
            ActionResult actionResult = sendAction(getAction(), getFormValue());
            setSuccessfullyFinished(actionResult.isSuccess());
            setActionResult(actionResult);
        }
    }

    private ActionResult sendAction(FormAction action, SFormValue formValue) {
        ActionResult result = null;
        // Any exception from makeParams, sentToServer or response handling yields a failed result
        // with the fixed text "Internal error"; the exception itself is only logged.
        try {
            params = makeParams(formValue);
            SyncCallResult response = sentToServer(action);
            result = parseLoginResponse(response);
        } catch (Exception ex) {
            Log.e(TAG, "sendToLoginSignup Exception", ex);
            result = new ActionResult();
            result.setSuccess(false);
            result.setResult("Internal error");
        }
        return result;
    }

    public LoginParams getParams() {
        return params;
    }

    public abstract LoginParams makeParams(SFormValue data);

    public abstract SyncCallResult sentToServer(FormAction action) throws Exception;

    private ActionResult parseLoginResponse(SyncCallResult response) {
        // The email and password from the params are attached to the result whether or not the
        // login succeeds.
        final LoginSignupActionResult result = new LoginSignupActionResult(response);
        result.setEmail(params.getEmail());
        result.setPassword(params.getPassword());

        // The result is returned right after handleSyncLogin, so its flag and message are whatever
        // the listener set during that call. If neither callback runs, the result keeps the state
        // its constructor gave it.
        BasicLoginResponseHandler loginResponseHandler = new BasicLoginResponseHandler(new BasicLoginResponseHandler
                .LoginResponseListener() {
            @Override
            public void onLogin(UserLoginInfo userInfo) {
                // A user who is not activated still counts as a success and gets the success
                // message, but the application's stored user info is not replaced.
                if (userInfo.isActivated()) {
                    NorranexApplication.getInstance().setUserInfo(userInfo);
                }
                result.setResult(params.getSuccessMessage());
                result.setSuccess(true);
            }

            @Override
            public void onError() {
                // On error only the flag is set; the result text keeps whatever the
                // LoginSignupActionResult constructor gave it.
                result.setSuccess(false);
            }
        });

        loginResponseHandler.handleSyncLogin(response);

        return result;
    }

    /**
     * Finds the submitted value whose control id matches the given control. Returns null when the
     * form holds no value for it, so email or password may end up null.
     */
    protected String getTextValue(Control button, SFormValue formValue) {
        String id = button.getControlId();
        SValue val = formValue.getValueByControlId(id);
        return val == null ? null : val.getTextValue();
    }

    /**
     * Carries what makeParams extracted from the form; any field may stay null when the form lacks
     * the matching input or configuration.
     */
    protected static class LoginParams {
        private String email;
        private String password;
        private String successMessage;

        public String getEmail() {
            return email;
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

        public String getSuccessMessage() {
            return successMessage;
        }

        public void setSuccessMessage(String successMessage) {
            this.successMessage = successMessage;
        }
    }
}
