/*
 * Fixed success flag of a charge together with a settable error message.
 */
package com.solrafen.norranex.payments;

/**
 * Whether a charge went through, and why not.
 */
public class PaymentConfirmation {

    private final boolean success;
    /**
     * Starts as "" rather than null, so callers can show it without a null check, even on success.
     */
    private String errorMessage = "";

    public PaymentConfirmation(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
