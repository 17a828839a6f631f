/*
 * Logs a user in with credentials taken from the form's login inputs. makeParams walks the pages
 * of the form's control in Config, picks the inputs whose login field is "email" or "password",
 * and reads their submitted text. sentToServer sends a custom login command when the form control
 * is a LoginControl in "Custom" mode, and the standard user login command otherwise, both through
 * the requestor. Response handling and result building are inherited from SendToLoginSignupTask.
 */
package com.solrafen.norranex.submit.tasks;

import android.util.Log;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.LoginControl;
import com.solrafen.norranex.config.controls.LoginSignUpInput;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.network.SyncCallResult;
import com.solrafen.norranex.network.commands.CustomUserLoginCommand;
import com.solrafen.norranex.network.commands.UserLoginCommand;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;

public class SendToLoginTask extends SendToLoginSignupTask {

    /**
     * Decides which command sentToServer sends; any UniversalForm that is not a LoginControl in
     * Custom mode gets the standard login.
     */
    private UniversalForm formControl;

    public SendToLoginTask(FormAction action, SFormValue formValue, UniversalForm formControl) {
        super(action, formValue);
        this.formControl = formControl;
    }

    @Override
    public SyncCallResult sentToServer(FormAction action) throws Exception {
        // Reads the params that sendAction stored from makeParams, so this method depends on that
        // call having run first.
        SendToLoginSignupTask.LoginParams params = getParams();
        Log.d(TAG, "Send to login: " + params.toString());

        String deviceId = Utils.getDeviceId();
        SyncCallResult result;
        // The match is case-sensitive: only exactly "Custom" selects the custom command, and a
        // null mode falls through to the standard login.
        if (formControl instanceof LoginControl && "Custom".equals((((LoginControl)
                formControl).getLoginMode()))) {
            LoginControl loginControl = (LoginControl) formControl;
            String consumerId = loginControl.getConsumerId();
            String operationName = loginControl.getOperationName();
            // The id is converted with toString, so a null app database id throws here. sendAction
            // catches that and reports "Internal error".
            Integer appDbId = NorranexApplication.getConfig().getAppDbId();
            CustomUserLoginCommand command = new CustomUserLoginCommand.Builder(params.getEmail(),
                    params.getPassword())
                    .setAppDbId(appDbId.toString()).setDeviceId(deviceId)
                    .setOperation(operationName).setConsumerId(consumerId).build();
            result = getRequestor().doCustomUserLogin(command, null);
        } else {
            // The standard command is keyed by app id rather than app database id and carries no
            // operation name or consumer id.
            String appId = NorranexApplication.getConfig().getAppId();
            UserLoginCommand command = new UserLoginCommand.Builder(appId)
                    .setDeviceId(deviceId).setEmail(params.getEmail())
                    .setPassword(params.getPassword()).build();
            result = getRequestor().doUserLogin(command, null);
        }
        return result;
    }

    @Override
    public SendToLoginSignupTask.LoginParams makeParams(SFormValue formValue) {
        SendToLoginSignupTask.LoginParams params = new SendToLoginSignupTask.LoginParams();
        Config config = NorranexApplication.getConfig();
        // With no Config, or no control or pages for the form id, the params come back empty, with
        // email, password and success message all null.
        if (config != null) {
            String formId = formValue.getControlId();
            Control loginControl = config.getControlById(formId);
            if (loginControl != null && loginControl.getPages() != null) {
                for (NorranexPage p : loginControl.getPages()) {
                    for (Control control : p.getControls()) {
                        // Only LoginSignUpInput controls count. If several map to the same login
                        // field, the last one visited wins, because each match overwrites the
                        // earlier value.
                        if (control instanceof LoginSignUpInput) {
                            LoginSignUpInput button = (LoginSignUpInput) control;
                            String value;
                            // Login fields are compared case-sensitively with "email" and
                            // "password"; any other value is ignored.
                            if ("email".equals(button.getLoginField())) {
                                value = getTextValue(control, formValue);
                                params.setEmail(value);
                            }
                            if ("password".equals(button.getLoginField())) {
                                value = getTextValue(control, formValue);
                                params.setPassword(value);
                            }
                        }
                    }
                }
                // The message is looked up by local string key with an English fallback. It is set
                // only when the form control and its pages were found.
                params.setSuccessMessage(Utils.getLocalString("loginSuccessMessage",
                        "Your login is successful."));
            }
        }
        return params;
    }
}
