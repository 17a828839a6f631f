/*
 * Holds the outcome of one request: either the response text, or error details together with an
 * exception.
 */
package com.solrafen.norranex.network;

import com.solrafen.norranex.network.exceptions.NetworkException;

import org.apache.commons.lang3.StringUtils;

public class SyncCallResult {
    public NetworkException exception = null;
    public int errorCode = 0;
    public String errorMessage = "";
    public String validResponse = "";

    public static String getStringResult(SyncCallResult callResult) {
        if (callResult == null) {
            return "";
        } else if (callResult.hasError()) {
            return callResult.errorMessage;
        } else {
            return callResult.validResponse;
        }
    }

    /**
     * Any one of a non-blank message, a non-zero code or an exception counts as an error. A
     * freshly built result has none of them.
     */
    public boolean hasError() {
        return StringUtils.isNotBlank(this.errorMessage)
                || this.errorCode != 0
                || this.exception != null;
    }
}
