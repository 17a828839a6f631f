/*
 * Login button that copies its settings from a base button and adds a mode, an operation name and
 * a consumer id, all held as plain mutable properties.
 */
package com.solrafen.norranex.config.controls;

public class LoginButton extends NorranexButton {
    /**
     * Mode is "General" until set; operationName and consumerId start null.
     */
    private String mode = "General";
    private String operationName;
    private Integer consumerId;

    public LoginButton(NorranexButton button) {
        super(button);
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public Integer getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(Integer consumerId) {
        this.consumerId = consumerId;
    }
}
