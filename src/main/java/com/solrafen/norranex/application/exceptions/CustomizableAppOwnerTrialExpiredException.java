package com.solrafen.norranex.application.exceptions;

/**
 * The app's owner is using it and its trial period has expired.
 */
public class CustomizableAppOwnerTrialExpiredException extends CustomizableAppExpiredException {

    /**
     * Caught by a CustomizableAppExpiredException handler unless an earlier catch names this type.
     */
    public CustomizableAppOwnerTrialExpiredException(String message) {
        super(message);
    }
}
