/*
 * Wraps an API exception as a result that always fails, taking its message text and its
 * recoverability from the exception through the helper class.
 */
package com.solrafen.norranex.submit.actionResult;

import com.solrafen.norranex.network.exceptions.NorranexApiException;
import com.solrafen.norranex.network.exceptions.NorranexApiExceptionHelper;

public class ServerErrorActionResult extends ActionResult {

    private NorranexApiException exception;

    public ServerErrorActionResult(NorranexApiException exception) {
        this.exception = exception;
    }

    @Override
    public boolean isSuccess() {
        return false;
    }

    @Override
    public String getResult() {
        return NorranexApiExceptionHelper.getLocalizedMessageError(exception);
    }

    @Override
    public boolean isRecoverableAfterError() {
        boolean isRecoverableAfterError = NorranexApiExceptionHelper.isUserDisabledException(exception)
                || NorranexApiExceptionHelper.isAppDisabledException(exception);
        // When the helper checks are true, the user or app is disabled and the error cannot be
        // recovered, so the value is negated: false for those two cases and true for any other
        // server error.
        return !isRecoverableAfterError;
    }

    public NorranexApiException getException() {
        return exception;
    }
}
