package com.solrafen.norranex.database.query;

import java.io.Serializable;

/**
 * Result of one datasource operation. Serializable: the result of an offline operation on the
 * shadow copy is stored with its pending query.
 */
public class DataSourceOperationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private int errorCode;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{success=" + success + ", errorCode=" + errorCode + "}";
    }
}
