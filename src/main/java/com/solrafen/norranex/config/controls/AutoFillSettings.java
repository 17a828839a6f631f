/*
 * Holds the settings for auto-filling from a data source. They are a source id, an aggregate
 * function, filter and sort conditions, and a list of field mappings with a flag for whether they
 * are used. Every object field starts non-null, so the getters return usable defaults until a
 * setter replaces them.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.utils.AggregateFunction;
import com.solrafen.norranex.utils.ParsingUtils;
import com.solrafen.norranex.utils.ServerSearchConditions;

import java.util.ArrayList;
import java.util.List;

public class AutoFillSettings {
    private boolean useFieldsMapping = false;
    /**
     * Starts with AggregateFunction.none() and empty condition objects rather than null.
     */
    private AggregateFunction aggregateFunction = AggregateFunction.none();
    private ServerSearchConditions filterOptions = new ServerSearchConditions();
    private ParsingUtils.ServerSortConditions sortOptions = new ParsingUtils.ServerSortConditions();
    /**
     * There is no setter; getFieldsMapping returns this same list, so callers add mappings to it
     * directly.
     */
    private List<DataMapping> fieldsMapping = new ArrayList<>();
    /**
     * Stays 0 until setDataSourceId is called.
     */
    private int dataSourceId;


    public AggregateFunction getAggregateFunction() {
        return aggregateFunction;
    }

    public void setAggregateFunction(AggregateFunction aggregateFunction) {
        this.aggregateFunction = aggregateFunction;
    }

    public boolean isUseFieldsMapping() {
        return useFieldsMapping;
    }

    public void setUseFieldsMapping(boolean useFieldsMapping) {
        this.useFieldsMapping = useFieldsMapping;
    }

    public List<DataMapping> getFieldsMapping() {
        return fieldsMapping;
    }

    public ParsingUtils.ServerSortConditions getSortOptions() {
        return sortOptions;
    }

    public void setSortOptions(ParsingUtils.ServerSortConditions sortOptions) {
        this.sortOptions = sortOptions;
    }

    public ServerSearchConditions getFilterOptions() {
        return filterOptions;
    }

    public void setFilterOptions(ServerSearchConditions filterOptions) {
        this.filterOptions = filterOptions;
    }


    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

}
