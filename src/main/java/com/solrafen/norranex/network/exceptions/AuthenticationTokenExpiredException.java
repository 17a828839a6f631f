/*
 * Data-source error that the helper raises when the internal error code is -2.
 */
package com.solrafen.norranex.network.exceptions;

public class AuthenticationTokenExpiredException extends DatasourceException {

    public AuthenticationTokenExpiredException(String message, int httpStatusCode, int norranexCode) {
        super(message, httpStatusCode, norranexCode);
    }
}
