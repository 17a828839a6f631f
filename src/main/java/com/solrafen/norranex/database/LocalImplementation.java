/*
 * Runs data-source add, update, remove and select operations against on-device tables, with
 * results shaped like those of a remote service. Writes go straight to the helper. Selects load
 * every record of a data source and then filter, sort, group, aggregate and page in memory.
 * Favorites records in reference mode are refreshed from the records they point to. A separate
 * asynchronous path mirrors fetched results into the local tables in one transaction, removing
 * rows flagged as deleted. The helper must be injected through its setter before any operation
 * that touches storage.
 */
package com.solrafen.norranex.database;

import android.util.Log;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.j256.ormlite.misc.TransactionManager;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.database.orm.DataSourceHelperImpl;
import com.solrafen.norranex.database.orm.DataSourceRecord;
import com.solrafen.norranex.database.orm.LocalDataSourceRecord;
import com.solrafen.norranex.database.query.AddDataQuery;
import com.solrafen.norranex.database.query.DataQueryBase;
import com.solrafen.norranex.database.query.DataSourceAddResult;
import com.solrafen.norranex.database.query.DataSourceOperationResult;
import com.solrafen.norranex.database.query.DataSourcePackedRequestResult;
import com.solrafen.norranex.database.query.DataSourceRemoveResult;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.DataSourceUpdateResult;
import com.solrafen.norranex.database.query.GroupByClause;
import com.solrafen.norranex.database.query.RemoveDataQuery;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.database.query.UpdateDataQuery;
import com.solrafen.norranex.database.relationship.Relationship;
import com.solrafen.norranex.database.relationship.RelationshipUtils;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.utils.AggregateFunction;
import com.solrafen.norranex.utils.Aggregates;
import com.solrafen.norranex.utils.DataSourceEnums;
import com.solrafen.norranex.utils.FavoritesUtils;
import com.solrafen.norranex.values.SValue;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Local implementation of the data-source operations. Every query is answered from the local
 * tables held by the injected helper, and SQL failures become IOExceptions for callers of the
 * interface methods.
 */
class LocalImplementation implements Implementation {
    private static final String TAG = LocalImplementation.class.getSimpleName();

    /**
     * Used only for the junction-table lookup in many-to-many parent filtering, so that lookup
     * goes through the manager rather than straight to local storage.
     */
    private DataSourceManager dataSourceManager;
    /**
     * Stays null until setLocalDataSourceHelper is called; every storage method dereferences it
     * without a check.
     */
    private DataSourceHelperImpl localDataSourceHelper;

    LocalImplementation(DataSourceManager dataSourceManager) {
        this.dataSourceManager = dataSourceManager;
    }

    public void setLocalDataSourceHelper(DataSourceHelperImpl localDataSourceHelper) {
        this.localDataSourceHelper = localDataSourceHelper;
    }

    public void clearCache() {
        //nothing to do in local implementation
    }

    /**
     * Failures are only logged, so callers cannot tell whether the tables were emptied.
     */
    public void clearAll() {
        try {
            localDataSourceHelper.clearAll();
        } catch (SQLException e) {
            Log.e(TAG, "on clearing local tables", e);
        }
    }

    /**
     * Converts SQLException to IOException so the interface keeps one checked exception type; the
     * two add overloads differ only in where the id and values come from.
     */
    @Override
    public DataSourceAddResult add(AddDataQuery query) throws IOException {
        try {
            return addLocal(query.getDataSourceId(), query.getValues());
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    public DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException {
        try {
            return addLocal(dataSourceId, values);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /**
     * Deletes a single record by key through the string-key removeLocal. A key the helper rejects
     * as non-numeric is only logged there, and the result still reports success.
     */
    @Override
    public DataSourceRemoveResult remove(int dataSourceID, String norranexRecordId) throws IOException {
        try {
            return removeLocal(dataSourceID, norranexRecordId);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /**
     * Fire-and-forget mirror of a fetched result into the local tables; the method returns before
     * any write happens. An empty result is skipped entirely, so no background work is scheduled
     * for it.
     */
    void putToShadowCopy(final DataSourceSelectResult result) {
        if(!result.getItems().isEmpty()) {
            // The single result is wrapped so the whole write runs on the RxJava io scheduler;
            // completion, progress and errors reach only the log observer below.
            Observable.just(result)
                    .flatMap(new Func1<DataSourceSelectResult, Observable<Integer>>() {
                        @Override
                        public Observable<Integer> call(final DataSourceSelectResult dataSourceSelectResult) {
                            return Observable.create(new Observable.OnSubscribe<Integer>() {
                                @Override
                                public void call(Subscriber<? super Integer> subscriber) {
                                    try {
                                        subscriber.onStart();
                                        // All inserts, updates and the final removal share one
                                        // transaction on the local connection source, so a failure
                                        // part way leaves no partial mirror.
                                        TransactionManager.callInTransaction(localDataSourceHelper.getLocalConnectionSource(), new Callable<Object>() {
                                            @Override
                                            public Object call() throws Exception {
                                                // The first item's data-source id is used for every
                                                // item, so the result is expected to hold records of
                                                // one data source only.
                                                int currentDataSourceId = result.getItems().get(0).getDataSourceId();
                                                List<String> norranexPrimaryKeysForRemove = new ArrayList<>();

                                                for (DatasourceItem datasourceItem : result.getItems()) {
                                                    String norranexPrimaryKey = datasourceItem.getPrimaryKey();
                                                    // Items without a primary key are skipped because
                                                    // there is nothing to match an existing local row
                                                    // against.
                                                    if (!StringUtils.isBlank(norranexPrimaryKey)) {
                                                        // items marked as deleted are removed from the shadow copy
                                                        if (datasourceItem.isNorranexIsDeleted()) {
                                                            norranexPrimaryKeysForRemove.add(norranexPrimaryKey);
                                                        } else {
                                                            updateOrCreateLocal(currentDataSourceId, norranexPrimaryKey, datasourceItem.getRawValues());
                                                        }
                                                    }
                                                }
                                                // Deleted keys are removed in one call after the
                                                // loop; the call is made even when the list is
                                                // empty.
                                                removeLocal(currentDataSourceId, norranexPrimaryKeysForRemove);
                                                subscriber.onNext(currentDataSourceId);
                                                return null;
                                            }
                                        });
                                        // Reached only after the transaction returns. Any
                                        // exception, including one rolled back from inside the
                                        // transaction, goes to onError and is logged.
                                        subscriber.onCompleted();
                                    } catch (Exception e) {
                                        subscriber.onError(e);
                                    }
                                }
                            });
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Observer<Integer>() {
                        @Override
                        public void onCompleted() {
                            Log.d(TAG, "Put to shadow completed");
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "Put to shadow error", e);
                        }

                        @Override
                        public void onNext(Integer datasource) {
                            Log.d(TAG, "Put to shadow for DS=" + datasource);
                        }
                    });
        }
    }

    /**
     * Removes every local record that matches the query's where items and parent item. It does
     * this by reusing the select pipeline and then deleting the keys it returns. An SQLException
     * yields a result with success set to false instead of a thrown exception.
     */
    @Override
    public DataSourceRemoveResult remove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler) {
        DataSourceRemoveResult result = new DataSourceRemoveResult();
        try {
            // A SelectDataQuery carries the same filters so selectLocal can pick the records to
            // delete. Only records inside the page that selectLocal returns for the stub's paging
            // are removed.
            SelectDataQuery selectQueryStub = new SelectDataQuery();
            selectQueryStub.setDataSourceId(query.getDataSourceId());
            selectQueryStub.setWhereItems(query.getWhereItems());
            selectQueryStub.setParentDataSourceItem(query.getParentDataSourceItem());
            result = removeLocal(selectQueryStub);
        } catch (SQLException e) {
            result.setSuccess(false);
            Log.e(TAG, "on remove", e);
        }

        return result;
    }

    /**
     * Inserts or replaces the row for the given key, stamped with the current user's id, and
     * always reports success when the helper does not throw.
     */
    DataSourceUpdateResult updateOrCreateLocal(Integer dataSourceId, String norranexPrimaryKey,
                                               Map<String, String> values) throws SQLException {
        Integer userId = NorranexApplication.getInstance().getUserInfo().getId();

        localDataSourceHelper.updateOrCreate(dataSourceId, userId, norranexPrimaryKey, values);

        DataSourceUpdateResult result = new DataSourceUpdateResult();
        result.setSuccess(true);
        return result;
    }

    /**
     * Builds a query matching children whose parent field equals parentId and removes them through
     * the query-based remove; errors come back in the result rather than as an IOException.
     */
    @Override
    public DataSourceRemoveResult removeAll(int childDataSourceId, String childFieldForParent, String parentId) throws IOException {
        RemoveDataQuery costsDataQuery = RemoveDataQuery.createForChildren(childDataSourceId, childFieldForParent, parentId);
        return remove(costsDataQuery, null);
    }

    /**
     * Runs synchronously on the caller's thread and reports through the handler before returning;
     * a null handler would fail on either path.
     */
    @Override
    public void select(SelectDataQuery query, AsyncHandler<DataSourceSelectResult> dataSourceSelectResultAsyncHandler) {
        try {
            DataSourceSelectResult localResult = selectLocal(query);
            dataSourceSelectResultAsyncHandler.onSuccess(localResult);
        } catch (SQLException e) {
            dataSourceSelectResultAsyncHandler.onError(e);
        }
    }

    @Override
    public DataSourceSelectResult selectSync(SelectDataQuery query) throws IOException {
        try {
            return selectLocal(query);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /**
     * Any exception from updateLocal, not only SQLException, is wrapped in IOException.
     */
    @Override
    public DataSourceUpdateResult update(Integer dataSourceId, String norranexPrimaryKey, Map<String, String> values) throws IOException {
        try {
            return updateLocal(dataSourceId, norranexPrimaryKey, values);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Selects the matching records first, then updates each one separately with the same new
     * values. The result lists each updated key. The select uses the query's default paging and no
     * parent item, so only records on that page are updated.
     */
    @Override
    public DataSourceUpdateResult update(UpdateDataQuery params) throws IOException {
        try {
            SelectDataQuery query = new SelectDataQuery();
            query.setDataSourceId(params.getDataSourceId());
            query.setWhereItems(params.getWhereItems());
            DataSourceSelectResult dataSourceSelectResult = selectLocal(query);
            List<String> affectedKeys = new ArrayList<>();
            // Each update uses the item's own data-source id and key; a failure part way leaves
            // the earlier records already updated.
            for (DatasourceItem datasourceItem : dataSourceSelectResult.getItems()) {
                String norranexPrimaryKey = datasourceItem.getPrimaryKey();
                updateLocal(datasourceItem.getDataSourceId(), norranexPrimaryKey, params.getNewValues());
                affectedKeys.add(norranexPrimaryKey);
            }
            DataSourceUpdateResult updateResult = new DataSourceUpdateResult();
            updateResult.setSuccess(true);
            updateResult.setAffectedPrimaryKeys(affectedKeys);
            return updateResult;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Runs each query in the map key set's iteration order and stores its result under the same
     * command id. An IOException from any command stops the loop, and the results gathered so far
     * are lost.
     */
    @Override
    public DataSourcePackedRequestResult packedRequest(Map<String, DataQueryBase> dataSourceQueriesMap) throws IOException {
        DataSourcePackedRequestResult dataSourcePackedRequestResult = new DataSourcePackedRequestResult();
        for (String commandId : dataSourceQueriesMap.keySet()) {
            DataQueryBase query = dataSourceQueriesMap.get(commandId);
            DataSourceOperationResult result = null;
            if (query instanceof SelectDataQuery) {
                result = selectSync((SelectDataQuery) query);
            } else if (query instanceof RemoveDataQuery) {
                result = remove((RemoveDataQuery) query, null);
            } else if (query instanceof UpdateDataQuery) {
                result = update((UpdateDataQuery) query);
            } else if (query instanceof AddDataQuery) {
                result = add((AddDataQuery) query);
            }
            // Query types not handled above produce no entry, so the caller finds no result for
            // that command id.
            if (result != null) {
                dataSourcePackedRequestResult.setResultFor(commandId, result);
            }
        }
        return dataSourcePackedRequestResult;
    }

    /**
     * Answers a select entirely in memory. It loads all records of the data source, then applies
     * the parent filter, where items, sort, grouping and aggregate in that order. Finally it takes
     * one page. Later steps work on the output of earlier ones, so an aggregate runs on already
     * filtered and grouped records.
     */
    public DataSourceSelectResult selectLocal(SelectDataQuery query) throws SQLException {
        int dataSourceId = query.getDataSourceId();
        Config config = NorranexApplication.getConfig();
        NorranexApplication.getInstance().getUserInfo().getId();
        DataSource dataSource = config.getDataSourceById(dataSourceId);
        Collection<DataSourceRecord> localRecords = selectAllFromDataSource(dataSource);

        for (DataSourceRecord localRecord : localRecords) {
            Map<String, String> localResultDataMap = localRecord.getDataMap();
            // The key and a false deleted flag are written into each record's map so where items,
            // sorting and the built items can treat them like ordinary fields.
            localResultDataMap.put("norranex_primary_key", String.valueOf(localRecord.getNorranexPrimaryKey()));
            localResultDataMap.put("norranex_is_deleted", "False");
            localRecord.setDataMap(localResultDataMap);
        }

        // An invalid or absent parent item leaves records unfiltered, but the item is still
        // attached to every returned item below.
        DatasourceItem parentDataSourceItem = query.getParentDataSourceItem();
        if (parentDataSourceItem != null && DatasourceItem.isItemValid(parentDataSourceItem)) {
            localRecords = performLocalFilterForParent(query.getDataSourceId(), localRecords, parentDataSourceItem);
        }

        // An empty or null where list skips filtering; the search method repeats this check.
        List<WhereItem> searchQueryItems = query.getWhereItems();
        if (searchQueryItems != null && !searchQueryItems.isEmpty()) {
            localRecords = performLocalAdvancedSearch(localRecords, query);
        }

        List<SortOption> sortOptions = query.getSortOptions();
        if (sortOptions != null && !sortOptions.isEmpty()) {
            localRecords = performLocalSort(localRecords, sortOptions);
        }

        GroupByClause groupBy = query.getGroupBy();
        Aggregates aggregates = query.getAggregates();
        // Grouping runs only when both a group-by clause and aggregates are present; its output
        // records replace the original ones.
        if (groupBy != null && aggregates != null) {
            localRecords = performLocalGroupByAndAggregate(localRecords, groupBy, aggregates);
        }

        // An aggregate other than NONE collapses the records to the single-record shapes built by
        // performLocalAggregate.
        AggregateFunction aggregateFunction = query.getAggregateFunction();
        DataSourceEnums.AggregateFunctionType aggregateFunctionType = aggregateFunction.getFunctionType();
        if (aggregateFunctionType != DataSourceEnums.AggregateFunctionType.NONE) {
            localRecords = performLocalAggregate(localRecords, aggregateFunction);
        }

        DataSourceSelectResult localResult = new DataSourceSelectResult();
        localResult.setSuccess(true);
        // The total counts records after filtering, grouping and aggregation, not the page size,
        // so an aggregate result gives a total of one.
        localResult.setTotal(localRecords.size());

        // Start is a page number, not a row offset. For example, page size 20 and start 2 give
        // rows 40 up to 60, capped at the record count. If startIndex is past the end, endIndex is
        // smaller and the loop adds nothing.
        int startIndex = query.getPageSize() * query.getStart();
        int endIndex = Math.min(startIndex + query.getPageSize(), localRecords.size());
        // Copying into a list gives indexed access; with Guava filtered views this copy is also
        // where the filter predicates actually run.
        ArrayList<DataSourceRecord> localRecordsCopy = new ArrayList<>(localRecords);

        for (int j = startIndex; j < endIndex; ++j) {
            DataSourceRecord localRecord = localRecordsCopy.get(j);
            DatasourceItem datasourceItem = getDatasourceItem(dataSource, localRecord, query.getAggregates());
            // Every item on the page gets the same parent item, even when the parent filter was
            // skipped.
            datasourceItem.setParentItem(parentDataSourceItem);
            localResult.getItems().add(datasourceItem);
        }

        return localResult;
    }

    /**
     * Returns all stored records of a data source. Favorites records in reference mode first get
     * their mapped fields overwritten with the current values of the records they reference. Only
     * the in-memory maps are changed, not the stored rows.
     */
    private List<DataSourceRecord> selectAllFromDataSource(DataSource dataSource) throws SQLException {
        List<DataSourceRecord> records;
        if (dataSource.getType() == DataSource.Type.FAVORITES) {
//favorites DS record can be in two modes: referenced and copy of real record. For referenced records we must refresh values from real record
            List<DataSourceRecord> allRecords = localDataSourceHelper.select(dataSource.getId());

            List<DataSourceRecord> referenceFavoritesRecords = new ArrayList<>();
            List<DatasourceItem> referenceFavoritesParentItems = new ArrayList<>();
            for(DataSourceRecord dataSourceRecord : allRecords) {
                Map<String, String> dataMap = dataSourceRecord.getDataMap();
                // Records with any other mode, or without the key, are treated as independent
                // copies and returned unchanged.
                boolean referenceMode = "Reference".equals(dataMap.get("favoritesMode"));
                if(referenceMode) {
                    referenceFavoritesRecords.add(dataSourceRecord);
                    DatasourceItem datasourceItem = new DatasourceItem();
                    // A missing or non-numeric parentDataSourceId or referencePrimaryKey throws
                    // NumberFormatException here, which is not caught by this method.
                    Integer parentDatasourceId = Integer.valueOf(dataMap.get("parentDataSourceId"));
                    datasourceItem.getRawValues().put("parentDataSourceId", String.valueOf(parentDatasourceId));
                    Integer referencePrimaryKey = Integer.valueOf(dataMap.get("referencePrimaryKey"));
                    datasourceItem.getRawValues().put("referencePrimaryKey", String.valueOf(referencePrimaryKey));
                    datasourceItem.getRawValues().put("referenceMapping",
                            dataMap.get("referenceMapping"));
                    referenceFavoritesParentItems.add(datasourceItem);
                }
            }

            // The referenced records are loaded in one batch only when at least one reference-mode
            // record exists.
            if (!referenceFavoritesParentItems.isEmpty()) {
                List<DatasourceItem> parentItems = FavoritesUtils.loadReferencedItems(referenceFavoritesParentItems);

                HashMap<String, DatasourceItem> parentItemsMap = new HashMap<>();
                for (DatasourceItem parentItem : parentItems) {
                    int parentDatasourceId = parentItem.getDataSourceId();
                    String parentRecordPk = parentItem.getPrimaryKey();
                    // The lookup key joins data-source id and primary key with an underscore, for
                    // example 12_345.
                    String key = String.valueOf(parentDatasourceId) + "_" + parentRecordPk;
                    parentItemsMap.put(key, parentItem);
                }

                for(DataSourceRecord favoritesRecord: referenceFavoritesRecords) {
                    Map<String, String> dataMap = favoritesRecord.getDataMap();
                    Integer parentDatasourceId = Integer.valueOf(dataMap.get("parentDataSourceId"));
                    Integer referencePrimaryKey = Integer.valueOf(dataMap.get("referencePrimaryKey"));

                    // The stored key went through Integer.valueOf, so a stored 007 is looked up as
                    // 12_7 and matches only if the loaded item's key text is 7.
                    DatasourceItem parentItem = parentItemsMap.get(
                            String.valueOf(parentDatasourceId) + "_" + referencePrimaryKey);
                    if(parentItem != null) {
                        // Each mapping entry copies one field of the referenced record into the
                        // named favorites field; a referenced record that was not loaded leaves
                        // the favorites record's stored values in place.
                        Map<String, String> fieldsMap = FavoritesUtils.parseMapping(dataMap.get("referenceMapping"));
                        for(Map.Entry<String, String> entry : fieldsMap.entrySet()) {
                            String favoritesFieldName = entry.getKey();
                            String parentFieldId = entry.getValue();
                            String parentFieldValue = parentItem.getRawValues().get(parentFieldId);
                            // Absent source fields become empty strings so stale favorites values
                            // do not linger.
                            if(parentFieldValue == null) {
                                parentFieldValue = "";
                            }
                            dataMap.put(favoritesFieldName, parentFieldValue);
                        }
                        favoritesRecord.setDataMap(dataMap);
                    }
                }
            }
            // All records are returned, reference-mode ones refreshed in place, with the other
            // records in their original order.
            records = allRecords;
        } else {
            records = localDataSourceHelper.select(dataSource.getId());
        }
        return records;
    }

    /**
     * Sorts a copy by the checked sort options in list order, each later option breaking ties of
     * the earlier ones. Collections.sort is stable, so records equal on every option keep their
     * incoming order.
     */
    private List<DataSourceRecord> performLocalSort(Collection<DataSourceRecord> localRecords, final List<SortOption> sortOptions) {
        List<DataSourceRecord> temp = new ArrayList<>(localRecords);
        Collections.sort(temp, new Comparator<DataSourceRecord>() {
            @Override
            public int compare(DataSourceRecord lhs, DataSourceRecord rhs) {
                for (int i = 0; i < sortOptions.size(); ++i) {
                    SortOption sortOption = sortOptions.get(i);
                    if (sortOption.isChecked()) {
                        String fieldId = sortOption.getFieldId();
                        String lhsValue = lhs.getDataMap().get(fieldId);
                        String rhsValue = rhs.getDataMap().get(fieldId);
                        // If either value is missing, this option is skipped for the pair and the
                        // next option decides.
                        if (lhsValue != null && rhsValue != null) {
                            // Values compare as strings, so 10 sorts before 9 in ascending order.
                            // Any sort type other than ASC sorts descending.
                            int comparison = "ASC".equals(sortOption.getSortType()) ? lhsValue.compareTo(rhsValue) : rhsValue.compareTo(lhsValue);
                            // equal values fall through to the next sort option
                            if (comparison != 0) {
                                return comparison;
                            }
                        }
                    }
                }
                return 0;
            }
        });

        return temp;
    }

    /**
     * Builds one synthetic record per distinct value of the first group-by field, holding that
     * value and one aggregated value. Only the first group-by field and the first aggregate
     * function from the map's iterator are used.
     */
    private Collection<DataSourceRecord> performLocalGroupByAndAggregate(Collection<DataSourceRecord> localRecords,
                                                                         GroupByClause groupBy, Aggregates aggregates) {
        // With no group field or no aggregate function the records pass through ungrouped.
        if (groupBy.getFields().isEmpty() || aggregates.getAggregateFunctions().isEmpty()) {
            return localRecords; // do nothing
        }

        Collection<DataSourceRecord> result = localRecords;
        // Only the first group-by field takes part, so extra fields in the clause are ignored.
        final DataField groupByField = groupBy.getFields().get(0);
        // Null field values are mapped to an empty string so they form one group, because Guava's
        // index rejects null keys. Groups keep the order in which their keys first appear.
        final Multimap<String, DataSourceRecord> groupedRecords = Multimaps.index(localRecords, new Function<DataSourceRecord, String>() {
            @Override
            public String apply(DataSourceRecord item) {
                return StringUtils.defaultString(item.getDataMap().get(groupByField.getId()));
            }
        });
        // Which aggregate is used depends on the aggregates map's iteration order.
        Map.Entry<String, AggregateFunction> entry = aggregates.getAggregateFunctions().entrySet().iterator().next();
        AggregateFunction aggregateFunction = entry.getValue();
        result = new ArrayList<>();
        for (String key : groupedRecords.asMap().keySet()) {
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put(groupByField.getId(), key);
            // Each group is aggregated on its own, for example COUNT over a group of three records
            // yields a result of 3.
            Collection<DataSourceRecord> aggregateCollection = performLocalAggregate(groupedRecords.get(key), aggregateFunction);
            for (DataSourceRecord record : aggregateCollection) {
                // FIRST or LAST without an affected field return a whole record with no result
                // key, so the aggregate field is then set to null.
                String value = record.getDataMap().get("result");
                dataMap.put(aggregateFunction.getFieldName(), value);
            }
            DataSourceRecord sourceRecord = new LocalDataSourceRecord();
            sourceRecord.setDataMap(dataMap);
            result.add(sourceRecord);
        }

        return result;
    }

    /**
     * Reduces records to a single-record collection. COUNT, SUM, AVG, MIN and MAX put their value
     * under the key result. FIRST and LAST return either the whole first or last record or just
     * its affected field. NONE and unknown types return the input unchanged.
     */
    private Collection<DataSourceRecord> performLocalAggregate(Collection<DataSourceRecord> localRecords, AggregateFunction aggregateFunction) {
        DataSourceEnums.AggregateFunctionType functionType = aggregateFunction.getFunctionType();

        // With no records, FIRST, LAST and NONE give an empty collection, while every other type
        // reports 0, so COUNT and SUM of nothing read as 0.
        if (localRecords.isEmpty()) {
            switch (functionType) {
                case NONE:
                case FIRST:
                case LAST:
                    break;
                default:
                    localRecords = getSingleValueAggregateResult(String.valueOf(0));
                    break;
            }
        } else {
            String affectedField = aggregateFunction.getAffectedField();
            List<DataSourceRecord> temp = new ArrayList<>(localRecords);
            // COUNT counts records and ignores the affected field.
            if (functionType == DataSourceEnums.AggregateFunctionType.COUNT) {
                localRecords = getSingleValueAggregateResult(String.valueOf(temp.size()));
            } else if (functionType == DataSourceEnums.AggregateFunctionType.FIRST) {
                // Without an affected field the original record itself is returned; with one, only
                // that field's value is wrapped, possibly null.
                if (StringUtils.isEmpty(affectedField)) {
                    localRecords = getSingleItemAggregateResult(temp.get(0));
                } else {
                    localRecords = getSingleValueAggregateResult(temp.get(0).getDataMap().get(affectedField));
                }
            } else if (functionType == DataSourceEnums.AggregateFunctionType.LAST) {
                if (StringUtils.isEmpty(affectedField)) {
                    localRecords = getSingleItemAggregateResult(temp.get(temp.size() - 1));
                } else {
                    localRecords = getSingleValueAggregateResult(temp.get(temp.size() - 1).getDataMap().get(affectedField));
                }
            } else {
                // The numeric functions parse every value with parseDouble, so unparseable or
                // missing values count as 0.
                LocalAggregator<Double> agr;
                switch (functionType) {
                    case AVG:
                        agr = new AvgAgregator();
                        break;
                    case MAX:
                        agr = new MaxAgregator();
                        break;
                    case MIN:
                        agr = new MinAgregator();
                        break;
                    case SUM:
                        agr = new SumAgregator();
                        break;
                    default:
                        // Types that reach here with no aggregator return the records unchanged.
                        return localRecords;
                }
                String value;
                // For example, values 3, empty and 5 under AVG become 3, 0 and 5, giving a result
                // of 2.6666666666666665.
                for (DataSourceRecord rec : temp) {
                    value = rec.getDataMap().get(aggregateFunction.getAffectedField());
                    agr.add(parseDouble(value));
                }
                localRecords = getSingleValueAggregateResult(agr.getResult().toString());
            }
        }
        return localRecords;
    }

    /**
     * Returns 0 for null, empty or unparseable text; parse failures are logged, not thrown.
     */
    private double parseDouble(String strNumber) {
        double d = 0;
        if (strNumber != null && strNumber.length() > 0) {
            try {
                d = Double.parseDouble(strNumber);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return d;
    }

    /**
     * Wraps the original record without copying it, so later changes to its map reach the caller's
     * record.
     */
    private Collection<DataSourceRecord> getSingleItemAggregateResult(DataSourceRecord record) {
        Collection<DataSourceRecord> result = new ArrayList<>();
        result.add(record);
        return result;
    }

    /**
     * Builds a record holding only the key result, which grouping and item building read back.
     */
    private Collection<DataSourceRecord> getSingleValueAggregateResult(String value) {
        DataSourceRecord sourceRecord = new LocalDataSourceRecord();
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("result", value);
        sourceRecord.setDataMap(dataMap);
        Collection<DataSourceRecord> result = new ArrayList<>();
        result.add(sourceRecord);
        return result;
    }

    /**
     * Note:this method will filter data only by relationships bounds
     */
    private Collection<DataSourceRecord> performLocalFilterForParent(int dataSourceId, Collection<DataSourceRecord> localRecords,
                                                                     DatasourceItem parentDataSourceItem) throws SQLException {
        // Keeps only records linked to the parent item through the common relationship of the two
        // data sources. With no such relationship every record passes. Relationship types other
        // than the three handled leave the records unfiltered.
        Config config = NorranexApplication.getConfig();

        DataSource dataSource = config.getDataSourceById(dataSourceId);
        DataSource parentDataSource = config.getDataSourceById(parentDataSourceItem.getDataSourceId());
        Relationship relationship = RelationshipUtils.getCommonRelationship(dataSource, parentDataSource);
        if (relationship == null) {
            return localRecords;
        } else {
            String parentIdField = relationship.getParentIdField();
            // The parent item must contain a value for the relationship's parent id field; a
            // missing one throws here.
            String parentIdValue = parentDataSourceItem.getValues().get(parentIdField).getTextValue();

            final String childIdField = relationship.getChildIdField();

            Predicate<DataSourceRecord> predicate = null;
            // For one-to-one and one-to-many, a record matches when its child id field equals the
            // parent id text exactly; a record without the field never matches a non-null parent
            // id.
            if (relationship.getType() == Relationship.Type.ONE_TO_MANY || relationship.getType() == Relationship.Type.ONE_TO_ONE) {
                final String finalParentIdValue = parentIdValue;
                predicate = new Predicate<DataSourceRecord>() {
                    @Override
                    public boolean apply(DataSourceRecord localDataSourceRecord) {
                        Map<String, String> dataMap = localDataSourceRecord.getDataMap();
                        String childIdValue = dataMap.get(childIdField);
                        return StringUtils.equals(finalParentIdValue, childIdValue);
                    }
                };
            } else if (relationship.getType() == Relationship.Type.MANY_TO_MANY) {

                // Many-to-many looks up junction rows whose currentId equals the parent id and
                // keeps records whose child id appears as a relatedId in any of them.
                SelectDataQuery query = new SelectDataQuery();
                query.setDataSourceId(relationship.getJunctionTableId());

                DataField dataField = new DataField();
                dataField.setId("currentId");

                WhereItem whereItem = new WhereItem(dataField);
                whereItem.setCondition(AdvancedSearchCondition.EQUALS);
                whereItem.setQueryVarValue("single", parentIdValue);

                query.setWhereItems(Collections.singletonList(whereItem));
                // The maximum page size with start 0 returns every junction row in one page.
                query.setPageSize(Integer.MAX_VALUE);
                query.setStart(0);
                try {
                    // The lookup goes through the manager, not selectLocal; any failure is logged
                    // and rethrown as SQLException.
                    final DataSourceSelectResult junctionRecords = dataSourceManager.selectSync(query);
                    predicate = new Predicate<DataSourceRecord>() {
                        @Override
                        public boolean apply(DataSourceRecord localDataSourceRecord) {
                            Map<String, String> dataMap = localDataSourceRecord.getDataMap();
                            String childIdValue = dataMap.get(childIdField);

                            // Each record scans the whole junction list, so cost grows with
                            // records times junction rows. A junction row without relatedId throws
                            // here.
                            for (DatasourceItem junctionRecord : junctionRecords.getItems()) {
                                SValue relatedId = junctionRecord.getValues().get("relatedId");
                                if (relatedId.getTextValue().equals(childIdValue))
                                    return true;
                            }
                            return false;
                        }
                    };
                } catch (Exception e) {
                    Log.e(TAG, "Many to many filtering", e);
                    throw new SQLException(e);
                }
            }

            // Guava's filter returns a lazy view, so the predicate runs each time the collection
            // is iterated.
            if (predicate != null) {
                localRecords = Collections2.filter(localRecords, predicate);
            }
        }

        return localRecords;
    }

    /**
     * Filters records by the where items compiled into a WhereClause. The filter is a lazy Guava
     * view that runs when the records are iterated.
     */
    private Collection<DataSourceRecord> performLocalAdvancedSearch(Collection<DataSourceRecord> localRecords,
                                                                    SelectDataQuery query) {
        List<WhereItem> searchQueryItems = query.getWhereItems();
        if (searchQueryItems != null && !searchQueryItems.isEmpty()) {
            final WhereClause whereClause = new WhereClause();
            try {
                // If the clause cannot be built, the search yields no records rather than ignoring
                // the conditions.
                whereClause.build(searchQueryItems);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                return new ArrayList<>();
            }

            localRecords = Collections2.filter(localRecords, new Predicate<DataSourceRecord>() {
                @Override
                public boolean apply(DataSourceRecord localDataSourceRecord) {
                    boolean result;
                    try {
                        // A record whose evaluation throws is logged and excluded instead of
                        // failing the whole select.
                        result = whereClause.getResult(localDataSourceRecord);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        result = false;
                    }
                    return result;
                }
            });
        }

        return localRecords;
    }

    /**
     * Updates the row for one key, stamped with the current user's id. It reports that key as the
     * only affected one whenever the helper does not throw.
     */
    private DataSourceUpdateResult updateLocal(Integer dataSourceId, String norranexPrimaryKey, Map<String, String> values)
            throws Exception {
        Log.i(TAG, "Update local DS " + dataSourceId + "\n" + values.toString());
        Integer userId = NorranexApplication.getInstance().getUserInfo().getId();

        localDataSourceHelper.update(dataSourceId, userId, norranexPrimaryKey, values);

        DataSourceUpdateResult result = new DataSourceUpdateResult();
        result.setSuccess(true);
        result.setAffectedPrimaryKeys(Collections.singletonList(String.valueOf(norranexPrimaryKey)));

        return result;
    }

    /**
     * Inserts a row stamped with the current user's id and returns the key the helper generated
     * for it.
     */
    private DataSourceAddResult addLocal(int dataSourceId, Map<String, String> values) throws SQLException {
        Log.i(TAG, "Add to local DS " + dataSourceId + "\n" + values.toString());
        Integer userId = NorranexApplication.getInstance().getUserInfo().getId();

        String recordId = localDataSourceHelper.add(dataSourceId, userId, values);

        DataSourceAddResult result = new DataSourceAddResult();
        result.setNorranexPrimaryKey(recordId);
        result.setSuccess(true);
        return result;
    }

    /**
     * Selects with the stub's filters and deletes exactly the keys that select returned. Fewer
     * matches than the page size just means fewer keys, and no matches still calls the helper with
     * an empty list.
     */
    private DataSourceRemoveResult removeLocal(SelectDataQuery selectQueryStub) throws SQLException {
        DataSourceSelectResult dataSourceSelectResult = selectLocal(selectQueryStub);
        List<String> norranexPrimaryKeysToRemove = new ArrayList<>();
        for (DatasourceItem datasourceItem : dataSourceSelectResult.getItems()) {
            norranexPrimaryKeysToRemove.add(datasourceItem.getPrimaryKey());
        }
        return removeLocal(selectQueryStub.getDataSourceId(), norranexPrimaryKeysToRemove);
    }

    /**
     * Deletes the listed keys in one helper call and reports them all as affected, since a failing
     * call throws before the result is built.
     */
    private DataSourceRemoveResult removeLocal(int dataSourceId, List<String> norranexPrimaryKeysToRemove) throws SQLException {
        //  remove from local records with key
        localDataSourceHelper.remove(dataSourceId, norranexPrimaryKeysToRemove);

        DataSourceRemoveResult removeResult = new DataSourceRemoveResult();
        removeResult.setSuccess(true);
        List<String> affectedKeys = new ArrayList<>();
        // The affected list is a fresh copy, so later changes to the input list do not alter the
        // result.
        for (String removedId : norranexPrimaryKeysToRemove) {
            affectedKeys.add(String.valueOf(removedId));
        }
        removeResult.setAffectedPrimaryKeys(affectedKeys);
        return removeResult;
    }

    /**
     * Builds the success result before deleting. A NumberFormatException from the helper, raised
     * when the key is not an integer, is only logged, and that result is still returned.
     */
    private DataSourceRemoveResult removeLocal(int dataSourceID, String norranexPrimaryKeysToRemove) throws SQLException {
        DataSourceRemoveResult removeResult = new DataSourceRemoveResult();
        removeResult.setAffectedPrimaryKeys(Collections.singletonList(norranexPrimaryKeysToRemove));
        removeResult.setSuccess(true);
        try {
            //  remove from local records by ID
            localDataSourceHelper.remove(dataSourceID, norranexPrimaryKeysToRemove);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Unable to delete local record with ID = " + norranexPrimaryKeysToRemove + " from DS " + dataSourceID +
                    ". Key is not Integer");
        }
        return removeResult;
    }

    /**
     * Converts a stored record into an item that has every configured field of the data source. It
     * fills values and aggregate values through DataSourceUtils and then copies the bookkeeping
     * fields from the record.
     */
    private DatasourceItem getDatasourceItem(DataSource dataSource, DataSourceRecord localResultItem, Aggregates aggregates) {
        DatasourceItem datasourceItem = new DatasourceItem();
        Map<String, String> localResultDataMap = localResultItem.getDataMap();
        for (DataField field : dataSource.getFields()) {
            // Missing configured fields are added as empty strings directly in the record's own
            // map, so the record itself is changed too.
            if (!localResultDataMap.containsKey(field.getId())) {
                localResultDataMap.put(field.getId(), "");
            }
        }
        Set<Map.Entry<String, String>> entries = localResultDataMap.entrySet();

        for (Map.Entry<String, String> entry : entries) {
            // Null values, for example a FIRST aggregate of a missing field, are skipped and leave
            // that field unset on the item.
            if (entry.getValue() != null) {
                DataSourceUtils.fillDataSourceItem(dataSource, datasourceItem, entry.getKey(), entry.getValue());
                DataSourceUtils.fillAggregateDataSourceItem(dataSource, datasourceItem, aggregates, entry.getKey(), entry.getValue());
            }
        }
        // Bookkeeping fields come from the record's own getters, not from its data map; user id
        // and key are turned into text with String.valueOf.
        datasourceItem.setDataSourceId(localResultItem.getDataSourceId());
        datasourceItem.setNorranexUserId(String.valueOf(localResultItem.getNorranexUserId()));
        datasourceItem.setNorranexLastUpdate(localResultItem.getNorranexLastUpdate());
        datasourceItem.setNorranexPrimaryKey(String.valueOf(localResultItem.getNorranexPrimaryKey()));
        return datasourceItem;
    }

    /**
     * Accumulates values one at a time and then yields a single result; performLocalAggregate
     * creates a new instance for each call.
     */
    private abstract class LocalAggregator<T> {
        public abstract void add(T value);

        public abstract T getResult();
    }

    /**
     * Keeps the largest value added so far.
     */
    private class MaxAgregator extends LocalAggregator<Double> {
        /**
         * Starts at the most negative finite double, so any finite value replaces it.
         */
        private double max = -Double.MAX_VALUE;

        @Override
        public void add(Double value) {
            if (value > max) {
                max = value;
            }
        }

        @Override
        public Double getResult() {
            return max;
        }
    }

    /**
     * Keeps the smallest value added so far; missing values count as 0 and so can become the
     * minimum.
     */
    private class MinAgregator extends LocalAggregator<Double> {
        /**
         * Starts at the largest finite double, so any finite value replaces it.
         */
        private double min = Double.MAX_VALUE;

        @Override
        public void add(Double value) {
            if (value < min) {
                min = value;
            }
        }

        @Override
        public Double getResult() {
            return min;
        }
    }

    /**
     * Adds up every value in double precision, with missing values counted as 0.
     */
    private class SumAgregator extends LocalAggregator<Double> {
        private double sum = 0;

        @Override
        public void add(Double value) {
            sum += value;
        }

        @Override
        public Double getResult() {
            return sum;
        }
    }

    /**
     * Tracks a running sum and count so the mean needs one pass.
     */
    private class AvgAgregator extends LocalAggregator<Double> {
        private double sum = 0;
        private int count = 0;

        @Override
        public void add(Double value) {
            sum += value;
            ++count;
        }

        @Override
        public Double getResult() {
            // Returns 0 when nothing was added instead of dividing by zero.
            return count > 0 ? (sum / count) : 0;
        }
    }
}
