package com.solrafen.norranex.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Total record counts of remote datasources, as the last select returned them.
 */
class DataSourceRowCountStorage {

    private final Map<Integer, Integer> datasourceTotalCount = new ConcurrentHashMap<>();

    Map<Integer, Integer> datasourceTotalCount() {
        return datasourceTotalCount;
    }
}
