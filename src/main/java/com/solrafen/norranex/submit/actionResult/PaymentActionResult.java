/*
 * A result whose errors are reported as unrecoverable, with failNextOnError always returning true.
 */
package com.solrafen.norranex.submit.actionResult;

public class PaymentActionResult extends ActionResult {

    @Override
    public boolean isRecoverableAfterError() {
        return false;
    }

    @Override
    public boolean failNextOnError() {
        return true;
    }
}
