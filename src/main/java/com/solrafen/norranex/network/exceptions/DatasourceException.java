/*
 * Data-source subtype of the API exception; its package-private constructor limits direct creation
 * to this package.
 */
package com.solrafen.norranex.network.exceptions;

public class DatasourceException extends NorranexApiException {

    DatasourceException(String message, int httpStatusCode, int norranexCode) {
        super(message, httpStatusCode, norranexCode);
    }
}
