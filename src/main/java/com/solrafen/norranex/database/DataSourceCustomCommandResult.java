/*
 * Adds two values to DataSourceOperationResult: a needUpdate flag, which is false until set, and
 * an error message, which is null until set. Both are plain fields that whoever builds the result
 * sets.
 */
package com.solrafen.norranex.database;

import com.solrafen.norranex.database.query.DataSourceOperationResult;

/**
 * Result of a custom datasource command ("listCustomOperation").
 */
public class DataSourceCustomCommandResult extends DataSourceOperationResult {

    private static final long serialVersionUID = 1L;

    private boolean needUpdate;
    private String errorMessage;

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
