/*
 * Universal form control with login settings. The mode defaults to "General", and there is a
 * default-form flag. The operation name and consumer id stay null until set.
 */
package com.solrafen.norranex.config.controls;

public class LoginControl extends UniversalFormControl{

    private String loginMode = "General";
    /**
     * Protected, so subclasses and classes in this package can set it without the setter.
     */
    protected boolean isDefaultForm;
    private String operationName;
    private String consumerId;


    public LoginControl() {
    }

    public LoginControl(NorranexButton norranexButton) {
        super(norranexButton);
    }

    public String getLoginMode() {
        return loginMode;
    }

    public void setLoginMode(String loginMode) {
        this.loginMode = loginMode;
    }

    public boolean isDefaultForm() {
        return isDefaultForm;
    }

    public void setDefaultForm(boolean defaultForm) {
        isDefaultForm = defaultForm;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }
}
