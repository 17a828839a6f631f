/*
 * Button control for logging out that holds a mode, an operation name and a consumer id, built
 * either by copying another button or from a control id.
 */
package com.solrafen.norranex.config.controls;

public class LogoutButton extends NorranexButton {

    private String mode = "General";
    private String operationName = "";
    /**
     * Stays -1 until setConsumerId is called.
     */
    private int consumerId = -1;

    public LogoutButton(NorranexButton other) {
        super(other);
    }

    public LogoutButton(String controlId) {
        setControlId(controlId);
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public int getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(int consumerId) {
        this.consumerId = consumerId;
    }
}
