/*
 * Holds the settings for a choice control whose options come from a data source: which source and
 * field to read, an optional parent multiple-input id, and the sort and search conditions sent
 * with the query. Sort options sit inside a ServerSortConditions holder, so the list getter and
 * setter reach through that holder instead of replacing it.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.database.SortOption;
import com.solrafen.norranex.utils.ParsingUtils;
import com.solrafen.norranex.utils.ServerSearchConditions;

import java.util.List;

public class ChoiceFromDBOptions  {
    private int dataSourceId;
    private String fieldId;
    private String parentMultipleInputId;

    /**
     * Created with the object, so getSortOptions and setSortOptions always have a holder to read
     * and write; only its inner list gets swapped.
     */
    private ParsingUtils.ServerSortConditions serverSortOptions = new ParsingUtils.ServerSortConditions();
    private ServerSearchConditions serverSearchConditions = new ServerSearchConditions();

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getParentMultipleInputId() {
        return parentMultipleInputId;
    }

    public void setParentMultipleInputId(String parentId) {
        this.parentMultipleInputId = parentId;
    }

    public List<SortOption> getSortOptions() {
        return serverSortOptions.serverSortOptions;
    }
    public void setSortOptions(List<SortOption> serverSortOptions) {
        this.serverSortOptions.serverSortOptions = serverSortOptions;
    }

    public ServerSearchConditions getServerSearchOptions() {
        return serverSearchConditions;
    }
    public void setServerSearchOptions(ServerSearchConditions serverSearch) {
        this.serverSearchConditions = serverSearch;
    }
}
