/*
 * Describes a paged read or aggregate request against one data source and turns it into a JSON
 * object. It extends the base where-clause query with paging, sort options, free-text search over
 * chosen fields, server request parameters, a field projection, grouping and aggregations.
 * getWhereItems merges the search text into the inherited conditions as bracketed where items.
 * toJson writes the operation and paging, then each optional section only when it is set. equals
 * and hashCode work on the inherited conditions rather than the merged list, so the generated
 * search clause itself is not compared.
 */
package com.solrafen.norranex.database.query;

import com.google.common.collect.Lists;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.ServerRequestParam;
import com.solrafen.norranex.database.SortOption;
import com.solrafen.norranex.utils.AggregateFunction;
import com.solrafen.norranex.utils.Aggregates;
import com.solrafen.norranex.utils.DataSourceEnums;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectDataQuery extends DataQueryWithWhere implements Serializable {
    private static final long serialVersionUID = 5L;
    private static final String TAG = SelectDataQuery.class.getSimpleName();

    /**
     * Written to JSON as "start" next to pageSize; both take part in equals and hashCode.
     */
    private int start;
    /**
     * Starts at DEFAULT_PAGE_SIZE (25) unless a setter or the copy constructor replaces it.
     */
    private int pageSize = DEFAULT_PAGE_SIZE;
    private List<SortOption> sortOptions;
    private String searchText;
    private List<DataField> searchTextFields;
    private AdvancedSearchCondition searchTextCondition;
    /**
     * Defaults to the none function, so toJson can call getFunctionType directly and writes
     * operation "select"; toJson relies on this value being non-null.
     */
    private AggregateFunction aggregateFunction = AggregateFunction.none();
    public static final int DEFAULT_PAGE_SIZE = 25;
    // list of SERVER parameters (not client parameters).
    private List<ServerRequestParam> requestParams = null;
    /**
     * Defaults to true; the copy constructor carries it over, and here it is read only through its
     * accessor.
     */
    private boolean allowSelectFromCache = true;
    private List<DataField> selectFields;
    private GroupByClause groupBy;
    private Aggregates aggregates;

    public SelectDataQuery() {
    }

    /**
     * Copies the base query, then each field. Each list field gets a new ArrayList holding the
     * same elements, so adding or removing entries on the copy leaves src unchanged. groupBy,
     * aggregates, searchTextCondition and the list elements themselves stay shared with src.
     */
    public SelectDataQuery(SelectDataQuery src) {
        super(src);

        this.start = src.start;
        this.pageSize = src.pageSize;
        this.sortOptions = src.sortOptions != null ? Lists.newArrayList(src.sortOptions) : null;
        this.searchText = src.searchText;
        this.searchTextFields = src.searchTextFields != null ? Lists.newArrayList(src.searchTextFields) : null;
        this.searchTextCondition = src.searchTextCondition;
        this.aggregateFunction = src.aggregateFunction;
        this.pageSize = src.pageSize;
        this.allowSelectFromCache = src.allowSelectFromCache;
        this.requestParams = src.requestParams != null ? Lists.newArrayList(src.requestParams) : null;
        this.selectFields = src.selectFields != null ? Lists.newArrayList(src.selectFields) : null;
        this.groupBy = src.groupBy;
        this.aggregates = src.aggregates;
    }

    /**
     * Returns the same sort array that toJson nests under "orderBy", for callers that need it on
     * its own.
     */
    public JSONArray formatSortClauses() {
        return DataQueryFormatter.formatSortClause(this);
    }

    /**
     * Builds a fresh list on each call, so the base items are not altered. With empty search text
     * or no search fields, the result is just a copy of the base items. Otherwise each search
     * field gets a where item holding the text, and these are framed by brackets; when base items
     * exist, both groups are bracketed as well. Example: base [A, B] and fields [f1, f2] give ( (
     * A B ) ( f1 f2 ) ), ten items in all, with every bracket using comparator AND.
     */
    @Override
    public List<WhereItem> getWhereItems() {
        List<WhereItem> resultList = new ArrayList<>();

        resultList.addAll(super.getWhereItems());
        boolean hasWhereItems = !resultList.isEmpty();

        if (StringUtils.isNotEmpty(searchText) && searchTextFields != null && !searchTextFields.isEmpty()) {
            // This first wrap is placed before the search group is appended, so it encloses only
            // the inherited items.
            if (hasWhereItems) {
                resultList.add(0, makeBracket(AdvancedSearchCondition.LEFT_BRACKET, "AND"));
                resultList.add(makeBracket(AdvancedSearchCondition.RIGHT_BRACKET, "AND"));
            }
            // All per-field items share one comparator, chosen from the search condition.
            String comparator = getSearchComparatorByCondition(searchTextCondition);
            resultList.add(makeBracket(AdvancedSearchCondition.LEFT_BRACKET, "AND"));
            for (DataField dataField : searchTextFields) {
                WhereItem whereItem = new WhereItem(dataField);
                whereItem.setQueryVarValue("single", searchText);
                whereItem.setCondition(searchTextCondition);
                whereItem.setComparator(comparator);
                resultList.add(whereItem);
            }
            resultList.add(makeBracket(AdvancedSearchCondition.RIGHT_BRACKET, "AND"));
            // This second wrap encloses both groups. Inserting at index 0 puts this bracket ahead
            // of the one added earlier.
            if (hasWhereItems) {
                resultList.add(0, makeBracket(AdvancedSearchCondition.LEFT_BRACKET, "AND"));
                resultList.add(makeBracket(AdvancedSearchCondition.RIGHT_BRACKET, "AND"));
            }
        }
        return resultList;
    }

    /**
     * DOES_NOT_CONTAIN and NOT_EQUALS give "AND". Every other condition, including null, gives
     * "OR".
     */
    private String getSearchComparatorByCondition(AdvancedSearchCondition condition) {
        String result;
        if (condition == AdvancedSearchCondition.DOES_NOT_CONTAIN || condition == AdvancedSearchCondition.NOT_EQUALS) {
            result = "AND";
        } else {
            result = "OR";
        }
        return result;
    }

    /**
     * Compares the data source id, parent data source item, start, pageSize, the base where items
     * rather than the search-expanded list, search text and condition, sort options, request
     * params, select fields, aggregate function, grouping and aggregates. A null field matches
     * only null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SelectDataQuery)) return false;

        SelectDataQuery that = (SelectDataQuery) o;

        return getDataSourceId() == that.getDataSourceId() &&
                pageSize == that.pageSize &&
                start == that.start &&
                (aggregateFunction != null ? aggregateFunction.equals(that.aggregateFunction) : that.aggregateFunction == null) &&
                (groupBy != null ? groupBy.equals(that.groupBy) : that.groupBy == null) &&
                (aggregates != null ? aggregates.equals(that.aggregates) : that.aggregates == null) &&
                (this.getParentDataSourceItem() != null ? this.getParentDataSourceItem().equals(that.getParentDataSourceItem()) : that.getParentDataSourceItem() == null) &&
                (this.getParentWhereItems() != null ? this.getParentWhereItems().equals(that.getParentWhereItems()) : that.getParentWhereItems() == null) &&
                (searchText != null ? searchText.equals(that.searchText) : that.searchText == null) &&
                searchTextCondition == that.searchTextCondition &&
                (sortOptions != null ? sortOptions.equals(that.sortOptions) : that.sortOptions == null) &&
                (requestParams != null ? requestParams.equals(that.requestParams) : that.requestParams == null) &&
                (selectFields != null ? selectFields.equals(that.selectFields) : that.selectFields == null);
    }

    /**
     * Mixes exactly the fields that equals compares, so equal queries hash alike. Each list is
     * folded with 31*h + element, starting at 1, the same rule as List.hashCode. An empty list
     * therefore contributes 1, while a null list adds 0.
     */
    @Override
    public int hashCode() {
        int result = 31 + getDataSourceId();
        result = 31 * result + (this.getParentDataSourceItem() != null ? this.getParentDataSourceItem().hashCode() : 0);
        result = 31 * result + start;
        result = 31 * result + pageSize;
        if (this.getParentWhereItems() != null) {
            int nestedResult = 1;
            for (WhereItem whereItem : this.getParentWhereItems()) {
                nestedResult = 31 * nestedResult + whereItem.hashCode();
            }
            result = 31 * result + nestedResult;
        } else {
            result = 31 * result + 0;
        }
        if (sortOptions != null) {
            int nestedResult = 1;
            for (SortOption sortOption : sortOptions) {
                nestedResult = 31 * nestedResult + sortOption.hashCode();
            }
            result = 31 * result + nestedResult;
        } else {
            result = 31 * result + 0;
        }
        result = 31 * result + (searchText != null ? searchText.hashCode() : 0);
        result = 31 * result + (searchTextCondition != null ? searchTextCondition.hashCode() : 0);
        result = 31 * result + (aggregateFunction != null ? aggregateFunction.hashCode() : 0);
        result = 31 * result + (groupBy != null ? groupBy.hashCode() : 0);
        result = 31 * result + (aggregates != null ? aggregates.hashCode() : 0);
        if (this.getRequestParams() != null) {
            int nestedResult = 1;
            for (ServerRequestParam requestParam : this.getRequestParams()) {
                nestedResult = 31 * nestedResult + requestParam.hashCode();
            }
            result = 31 * result + nestedResult;
        } else {
            result = 31 * result + 0;
        }
        if (this.getSelectFields() != null) {
            int nestedResult = 1;
            for (DataField selectField : this.getSelectFields()) {
                nestedResult = 31 * nestedResult + selectField.hashCode();
            }
            result = 31 * result + nestedResult;
        } else {
            result = 31 * result + 0;
        }
        return result;
    }

    public AggregateFunction getAggregateFunction() {
        return aggregateFunction;
    }

    public void setAggregateFunction(AggregateFunction aggregateFunction) {
        this.aggregateFunction = aggregateFunction;
    }

    /**
     * Adds to the JSON built by the base class. Each optional section appears only when it is
     * non-null and, for lists, non-empty.
     */
    @Override
    protected void toJson(JSONObject result) throws JSONException {
        super.toJson(result);

        // A NONE function marks a plain row select. Any other function writes "aggregate" plus the
        // function's string form.
        if (getAggregateFunction().getFunctionType() == DataSourceEnums.AggregateFunctionType.NONE) {
            result.put("operation", "select");
        } else {
            result.put("operation", "aggregate");
            result.put("function", getAggregateFunction().toString());
        }
        result.put("start", getStart());
        result.put("pageSize", getPageSize());
        if (sortOptions != null && !sortOptions.isEmpty()) {
            JSONObject orderByJsonObject = new JSONObject();
            // orderBy is stored as a string holding an object, for example the text
            // {"orderBy":[...]}, not as a nested JSON object.
            orderByJsonObject.put("orderBy", DataQueryFormatter.formatSortClause(this));
            result.put("orderBy", orderByJsonObject.toString());
        }
        if (requestParams != null && !requestParams.isEmpty()) {
            JSONObject jsonRequestParams = new JSONObject();
            // Params are keyed by name, and JSONObject.put replaces an existing key, so among
            // duplicate names the last one wins.
            for (ServerRequestParam requestParam : requestParams) {
                jsonRequestParams.put(requestParam.getName(), requestParam.getValue());
            }
            result.put("requestParams", jsonRequestParams);
        }
        if (selectFields != null && !selectFields.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (DataField selectField : selectFields) {
                jsonArray.put(selectField.getId());
            }
            // Only field ids are sent, wrapped twice: {"fields":{"fields":[id1,id2]}}.
            result.put("fields", new JSONObject().put("fields", jsonArray));
        }
        if (groupBy != null) {
            JSONObject jsonObject = groupBy.toJsonGroupBy();
            result.put("groupBy", jsonObject);
        }
        if (aggregates != null) {
            JSONObject aggregatesJson = aggregates.toJsonAggregateFunctions();
            result.put("aggregations", aggregatesJson);
        }
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getSearchText() {
        return searchText;
    }

    /**
     * Sets only the text. The search clause in getWhereItems stays off until fields are also set,
     * through the three-argument overload.
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    /**
     * Stores the list as given, without copying it, and returns this for chaining.
     */
    public SelectDataQuery setSearchText(String text, List<DataField> searchTextFields, AdvancedSearchCondition searchCondition) {
        this.searchText = text;
        this.searchTextFields = searchTextFields;
        this.searchTextCondition = searchCondition;
        return this;
    }

    public AdvancedSearchCondition getSearchTextCondition() {
        return searchTextCondition;
    }

    public List<DataField> getSearchTextFields() {
        return searchTextFields;
    }

    public List<SortOption> getSortOptions() {
        return sortOptions;
    }

    public void setSortOptions(List<SortOption> sortOptions) {
        this.sortOptions = sortOptions;
    }

    public List<ServerRequestParam> getRequestParams() {
        return requestParams;
    }

    public void setRequestParams(List<ServerRequestParam> requestParams) {
        this.requestParams = requestParams;
    }

    public boolean isAllowSelectFromCache() {
        return allowSelectFromCache;
    }

    public void setAllowSelectFromCache(boolean allowSelectFromCache) {
        this.allowSelectFromCache = allowSelectFromCache;
    }

    public List<DataField> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<DataField> selectFields) {
        this.selectFields = selectFields;
    }

    /**
     * Returns the base where items without the search clause; equals and hashCode use this list.
     */
    public List<WhereItem> getParentWhereItems() {
        return super.getWhereItems();
    }

    /**
     * Builds a bracket as a where item on an empty DataField. Only LEFT_BRACKET and RIGHT_BRACKET
     * are accepted; anything else throws IllegalArgumentException.
     */
    public static WhereItem makeBracket(AdvancedSearchCondition bracket, String comparator) {
        if (bracket != AdvancedSearchCondition.LEFT_BRACKET && bracket != AdvancedSearchCondition.RIGHT_BRACKET) {
            throw new IllegalArgumentException("this method supports brackets only");
        }
        WhereItem leftBracket = new WhereItem(new DataField());
        leftBracket.setCondition(bracket);
        leftBracket.setComparator(comparator);
        return leftBracket;
    }

    public GroupByClause getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(GroupByClause groupBy) {
        this.groupBy = groupBy;
    }

    public Aggregates getAggregates() {
        return aggregates;
    }

    public void setAggregates(Aggregates aggregates) {
        this.aggregates = aggregates;
    }
}
