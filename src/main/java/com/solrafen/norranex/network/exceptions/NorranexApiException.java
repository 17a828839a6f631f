/*
 * Network exception that also carries the numeric error code from the API's error body, while the
 * superclass holds the HTTP status. The code can be read raw or converted to an enum.
 */
package com.solrafen.norranex.network.exceptions;

public class NorranexApiException extends NetworkException {

    private int norranexCode;

    NorranexApiException(String message, int httpStatusCode, int norranexCode) {
        super(message, httpStatusCode);
        this.norranexCode = norranexCode;
    }

    public int getNorranexCode() {
        return norranexCode;
    }

    public NorranexApiErrorCode getNorranexApiErrorCode() {
        return NorranexApiErrorCode.fromInt(norranexCode);
    }
}
