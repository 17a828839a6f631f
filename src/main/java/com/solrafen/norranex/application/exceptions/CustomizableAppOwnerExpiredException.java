package com.solrafen.norranex.application.exceptions;

/**
 * The app's owner is using it and its subscription has expired.
 */
public class CustomizableAppOwnerExpiredException extends CustomizableAppExpiredException {

    /**
     * In a catch chain, put this before CustomizableAppExpiredException; the reverse order does
     * not compile.
     */
    public CustomizableAppOwnerExpiredException(String message) {
        super(message);
    }
}
