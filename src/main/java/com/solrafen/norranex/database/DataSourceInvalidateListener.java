package com.solrafen.norranex.database;

import java.util.List;
import java.util.Map;

/**
 * Told when the records of a datasource change.
 */
public interface DataSourceInvalidateListener {

    enum Reason {
        RECORD_ADDED,
        RECORD_UPDATED,
        RECORD_DELETED,
        UNKNOWN
    }

    /**
     * @param affectedRecordsPrimaryKeys keys of the changed records
     * @param values values of the added or updated record
     */
    void onDataSourceInvalidated(int dataSourceId, Reason reason, List<String> affectedRecordsPrimaryKeys, Map<String, String> values);
}
