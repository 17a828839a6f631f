/*
 * Result of a remove operation: the success state plus the primary keys of the removed records.
 * The list starts empty and the setter stores the given list as it is.
 */
package com.solrafen.norranex.database.query;

import java.util.ArrayList;
import java.util.List;

public class DataSourceRemoveResult extends DataSourceOperationResult {

    private static final long serialVersionUID = 1L;

    private List<String> affectedPrimaryKeys = new ArrayList<>();

    public List<String> getAffectedPrimaryKeys() {
        return affectedPrimaryKeys;
    }

    public void setAffectedPrimaryKeys(List<String> affectedPrimaryKeys) {
        this.affectedPrimaryKeys = affectedPrimaryKeys;
    }

    @Override
    public String toString() {
        return "DataSourceRemoveResult{success=" + isSuccess() + ", affectedPrimaryKeys=" + affectedPrimaryKeys + "}";
    }
}
