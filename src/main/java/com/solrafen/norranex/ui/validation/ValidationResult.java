package com.solrafen.norranex.ui.validation;

/**
 * The result of a validation: status 0 is valid; otherwise the message is a localization key
 * (see Utils.getLocalString) and the control id tells which input to show the user.
 */
public class ValidationResult {

    public static final int STATUS_OK = 0;
    public static final int STATUS_FAILED = 1;

    public static final ValidationResult OK = new ValidationResult(STATUS_OK, null, null, 0);

    private final int status;
    private final String message;
    private final String controlId;
    private final int page;

    public ValidationResult(int status, String message, String controlId, int page) {
        this.status = status;
        this.message = message;
        this.controlId = controlId;
        this.page = page;
    }

    public static ValidationResult failed(String message) {
        return new ValidationResult(STATUS_FAILED, message, null, 0);
    }

    /**
     * @return this result, told which control it is about
     */
    public ValidationResult forControl(String controlId) {
        return new ValidationResult(status, message, controlId, page);
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getControlId() {
        return controlId;
    }

    public int getPage() {
        return page;
    }

    @Override
    public String toString() {
        return "ValidationResult{status=" + status + ", message=" + message + ", controlId=" + controlId + "}";
    }
}
