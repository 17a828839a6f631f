/*
 * Result of an update: inherits the primary key of the add result and also lists the keys of the
 * records it changed; toString shows only success and those keys.
 */
package com.solrafen.norranex.database.query;

import java.util.ArrayList;
import java.util.List;

public class DataSourceUpdateResult extends DataSourceAddResult {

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
        return "DataSourceUpdateResult{success=" + isSuccess() + ", affectedPrimaryKeys=" + affectedPrimaryKeys + "}";
    }
}
