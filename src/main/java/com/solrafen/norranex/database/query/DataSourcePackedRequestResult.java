package com.solrafen.norranex.database.query;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Results of the commands of a packed request, by command id. Commands the server could not
 * process are kept with their error.
 */
public class DataSourcePackedRequestResult extends DataSourceOperationResult {

    private static final long serialVersionUID = 1L;

    private final Map<String, DataSourceOperationResult> resultsMap = new LinkedHashMap<>();
    private final Map<String, Exception> unprocessedItems = new LinkedHashMap<>();

    public void setResultFor(String commandId, DataSourceOperationResult result) {
        resultsMap.put(commandId, result);
    }

    public DataSourceOperationResult getResultFor(String commandId) {
        return resultsMap.get(commandId);
    }

    public Map<String, DataSourceOperationResult> getResultsMap() {
        return resultsMap;
    }

    public void addUnprocessedItem(String commandId, Exception exception) {
        unprocessedItems.put(commandId, exception);
    }

    public Map<String, Exception> getUnprocessedItems() {
        return unprocessedItems;
    }

    /**
     * The packed request succeeded when every command was processed.
     */
    @Override
    public boolean isSuccess() {
        return unprocessedItems.isEmpty();
    }
}
