package com.solrafen.norranex.application.exceptions;

/**
 * The app may not be used any more: its subscription has expired.
 */
public class CustomizableAppExpiredException extends Exception {

    /**
     * Catching this type also catches both owner exceptions, which extend it.
     */
    public CustomizableAppExpiredException(String message) {
        super(message);
    }
}
