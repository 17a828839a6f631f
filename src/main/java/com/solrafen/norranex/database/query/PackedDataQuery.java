package com.solrafen.norranex.database.query;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Several queries sent in one request; every query gets a command id under which its result
 * comes back.
 */
public class PackedDataQuery {

    private final Map<String, DataQueryBase> queries = new LinkedHashMap<>();

    /**
     * @return the command id of the query in this request
     */
    public String addQuery(DataQueryBase query) {
        String commandId = "command" + queries.size();
        queries.put(commandId, query);
        return commandId;
    }

    public Map<String, DataQueryBase> getQueries() {
        return queries;
    }
}
