/*
 * Submits a sign-up form. makeParams walks the pages of the form's configured control and collects
 * the text of every LoginSignUpInput into a SignUpParams, keyed by its login field. sentToServer
 * reads those params back through getParams and passes them to the shared requestor's signupUser
 * call, together with the app id from the global config. SignUpParams extends LoginParams, so the
 * login/sign-up base class can hold it while this class narrows it back. The SyncCallResult from
 * signupUser is returned as it is.
 */
package com.solrafen.norranex.submit.tasks;

import android.util.Log;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.LoginSignUpInput;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.network.SyncCallResult;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;

public class SendToSignupTask extends SendToLoginSignupTask {

    public SendToSignupTask(FormAction formAction, SFormValue formValue) {
        super(formAction, formValue);
    }

    /**
     * Builds the sign-up request from the params that makeParams collected. Any SignUpParams field
     * whose input was absent stays null and is passed as null, and the last argument is always
     * null here. The app id is read from NorranexApplication's config when the request is sent,
     * not from the form.
     */
    @Override
    public SyncCallResult sentToServer(FormAction formAction) throws Exception {
        SignUpParams signUpParams = getParams();
        Log.d(TAG, "Send to sign up: " + signUpParams.toString());
        String appId = NorranexApplication.getConfig().getAppId();
        return getRequestor().signupUser(signUpParams.getEmail(), signUpParams.getPassword(), signUpParams.getUserName(),
                signUpParams.getCompanyId(), signUpParams.getCompany(), signUpParams.getCompanySize(),
                signUpParams.getPhoneNumber(), signUpParams.getJobTitle(), signUpParams.getMemberId(),
                signUpParams.getCustom(), appId, null);
    }

    /**
     * Extract all needed params from the form value
     */
    @Override
    public com.solrafen.norranex.submit.tasks.SendToLoginSignupTask.LoginParams makeParams(SFormValue form) {
        // Starts empty, so a missing config, an unknown control id or a control without pages
        // still yields a params object with all fields null instead of returning null.
        SignUpParams result = new SignUpParams();

        Config config = NorranexApplication.getConfig();
        if (config != null) {
            //Extract login field entered values
            String formControlId = form.getControlId();
            // The form's control id selects the control whose pages hold the inputs, and those
            // inputs decide which sign-up fields get filled.
            Control controlById = config.getControlById(formControlId);

            if (controlById != null && controlById.getPages() != null) {
                for (NorranexPage norranexPage : controlById.getPages()) {
                    for (Control control : norranexPage.getControls()) {
                        // Only LoginSignUpInput controls carry a login field key, and all other
                        // controls on a page are skipped. If two inputs share a key, the later one
                        // in page order overwrites the earlier value. Keys not listed in the cases
                        // below are ignored.
                        if (control instanceof LoginSignUpInput) {
                            LoginSignUpInput loginSignUpInput = (LoginSignUpInput) control;
                            // This null check is required because a switch on a null String throws
                            // NullPointerException.
                            if (loginSignUpInput.getLoginField() != null) {
                                switch (loginSignUpInput.getLoginField()) {
                                    case "email":
                                        String email = getTextValue(control, form);
                                        result.setEmail(email);
                                        break;
                                    case "password":
                                        String password = getTextValue(control, form);
                                        result.setPassword(password);
                                        break;
                                    case "confirmPassword":
                                        String confirmPassword = getTextValue(control, form);
                                        result.setConfirmPassword(confirmPassword);
                                        break;

                                    case "company":
                                        String company = getTextValue(control, form);
                                        result.setCompany(company);
                                        break;
                                    case "companySize":
                                        String companySize = getTextValue(control, form);
                                        result.setCompanySize(companySize);
                                        break;
                                    case "custom":
                                        String custom = getTextValue(control, form);
                                        result.setCustom(custom);
                                        break;
                                    case "jobTitle":
                                        String jobTitle = getTextValue(control, form);
                                        result.setJobTitle(jobTitle);
                                        break;
                                    case "memberId":
                                        String memberId = getTextValue(control, form);
                                        result.setMemberId(memberId);
                                        break;
                                    case "phoneNumber":
                                        String phoneNumber = getTextValue(control, form);
                                        result.setPhoneNumber(phoneNumber);
                                        break;
                                    // The "name" key fills userName, which sentToServer passes as
                                    // the user-name argument of signupUser.
                                    case "name":
                                        String userName = getTextValue(control, form);
                                        result.setUserName(userName);
                                        break;
                                    case "companyId":
                                        String companyId = getTextValue(control, form);
                                        result.setCompanyId(companyId);
                                        break;
                                }
                            }
                        }
                    }
                }
                // Set whenever the control and its pages were found, even if no input matched. The
                // English text is passed as the default for the signupSuccessMessage key.
                result.setSuccessMessage(Utils.getLocalString("signupSuccessMessage", "You have successfully registered"));
            }
        }
        return result;
    }

    /**
     * Narrows the stored params to SignUpParams. This assumes they were built by makeParams above,
     * since any other LoginParams subtype would make the cast throw ClassCastException.
     */
    @Override
    public SignUpParams getParams() {
        return (SignUpParams) super.getParams();
    }

    /**
     * Adds the sign-up fields to the email, password and success message it inherits. Each field
     * stays null until makeParams finds an input with the matching login field key.
     */
    private static class SignUpParams extends LoginParams {

        private String userName;
        private String company;
        private String companySize;
        private String phoneNumber;
        private String jobTitle;
        private String memberId;
        private String custom;
        private String companyId;
        private String confirmPassword;

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getCompany() {
            return company;
        }

        public void setCompany(String company) {
            this.company = company;
        }

        public String getCompanySize() {
            return companySize;
        }

        public void setCompanySize(String companySize) {
            this.companySize = companySize;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public String getJobTitle() {
            return jobTitle;
        }

        public void setJobTitle(String jobTitle) {
            this.jobTitle = jobTitle;
        }

        public String getMemberId() {
            return memberId;
        }

        public void setMemberId(String memberId) {
            this.memberId = memberId;
        }

        public String getCustom() {
            return custom;
        }

        public void setCustom(String custom) {
            this.custom = custom;
        }

        public String getCompanyId() {
            return companyId;
        }

        public void setCompanyId(String companyId) {
            this.companyId = companyId;
        }

        public void setConfirmPassword(String confirmPassword) {
            this.confirmPassword = confirmPassword;
        }
    }
}
