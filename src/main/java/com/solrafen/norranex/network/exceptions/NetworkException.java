package com.solrafen.norranex.network.exceptions;

/**
 * A request that failed: the network or the server answered with an error.
 */
public class NetworkException extends Exception {

    private final int httpStatusCode;

    public NetworkException(String message, int httpStatusCode) {
        super(message);
        this.httpStatusCode = httpStatusCode;
    }

    public NetworkException(String message, Throwable cause, int httpStatusCode) {
        super(message, cause);
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * @return the HTTP status of the answer, 0 when there was none
     */
    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
