/*
 * Result of a select: one loaded page of records plus the total count of matches, which can be
 * larger than the page.
 */
package com.solrafen.norranex.database.query;

import com.solrafen.norranex.database.DatasourceItem;

import java.util.ArrayList;
import java.util.List;

public class DataSourceSelectResult extends DataSourceOperationResult {

    private static final long serialVersionUID = 1L;

    private List<DatasourceItem> items = new ArrayList<>();
    // number of all records matching the query, not only of the loaded page
    private int total;

    public DataSourceSelectResult() {
    }

    /**
     * Copies the state through the setters and the items into a new list, so the two results can
     * gain or lose items separately while sharing the DatasourceItem objects.
     */
    public DataSourceSelectResult(DataSourceSelectResult src) {
        setSuccess(src.isSuccess());
        setErrorCode(src.getErrorCode());
        this.items = new ArrayList<>(src.items);
        this.total = src.total;
    }

    public List<DatasourceItem> getItems() {
        return items;
    }

    public void setItems(List<DatasourceItem> items) {
        this.items = items;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    @Override
    public String toString() {
        // Shows the count of loaded items, not the items; a page of 20 out of 135 matches prints
        // total=135, items=20.
        return "DataSourceSelectResult{success=" + isSuccess() + ", total=" + total + ", items=" + items.size() + "}";
    }
}
