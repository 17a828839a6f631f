/*
 * Runs data-source operations against the server through NewNorranexRequestor and keeps two local
 * copies in step: a query-keyed result cache and a LocalImplementation shadow store. Each add,
 * update and remove goes to the server first. It then drops every cached select for that data
 * source and mirrors the change into the shadow store. Selects are answered from the cache when
 * the query allows it. Otherwise the server result is cached, and for non-aggregate queries it is
 * also copied to the shadow store. Packed requests touch neither copy.
 */
package com.solrafen.norranex.database;

import android.util.Log;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.common.BaseAsyncHandler;
import com.solrafen.norranex.database.query.AddDataQuery;
import com.solrafen.norranex.database.query.DataQueryBase;
import com.solrafen.norranex.database.query.DataSourceAddResult;
import com.solrafen.norranex.database.query.DataSourcePackedRequestResult;
import com.solrafen.norranex.database.query.DataSourceRemoveResult;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.DataSourceUpdateResult;
import com.solrafen.norranex.database.query.RemoveDataQuery;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.database.query.UpdateDataQuery;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.utils.DataSourceEnums;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

class RemoteImplementation implements Implementation {

    private static final String TAG = RemoteImplementation.class.getSimpleName();
    private NewNorranexRequestor requestor;
    /**
     * Shadow store, written after each remote write and filled from non-aggregate select results.
     */
    private LocalImplementation cachedImplementation;

    /**
     * Select results keyed by query, invalidated per data source after every write.
     */
    private final DataSourceCache cache;
    private final DataSourceRowCountStorage totalRowsStorage;

    RemoteImplementation(LocalImplementation cachedImplementation, DataSourceCache cache, DataSourceRowCountStorage totalRowsStorage) {
        this.cache = cache;
        this.totalRowsStorage = totalRowsStorage;
        NorranexApplication.getContext();
        requestor = new NewNorranexRequestor();
        this.cachedImplementation = cachedImplementation;

    }


    @Override
    public DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException {
        AddDataQuery query = AddDataQuery.create(dataSourceId, values);
        return add(query);
    }

    @Override
    public DataSourceAddResult add(AddDataQuery query) throws IOException {
        DataSourceAddResult result = requestor.dataSourceAdd(query);
        cache.removeByDataSourceId(query.getDataSourceId());

        try {
            String pkInt = result.getNorranexPrimaryKey();
            this.cachedImplementation.updateOrCreateLocal(query.getDataSourceId(), pkInt, query.getValues());

        } catch (SQLException e) {
            throw new IOException(e);
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage(), ex);
        }


        return result;
    }

    @Override
    public DataSourceRemoveResult remove(int dataSourceId, String primaryKey) throws IOException {
        RemoveDataQuery query = RemoveDataQuery.create(dataSourceId, primaryKey.toString());
        DataSourceRemoveResult result = requestor.dataSourceRemove(query, null);
        cache.removeByDataSourceId(dataSourceId);

        try {
            cachedImplementation.remove(dataSourceId, primaryKey);
        } catch (IOException e) {
            Log.e(TAG, "on remove from shadow", e);
        }

        return result;
    }


    @Override
    public DataSourceRemoveResult remove(final RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler) {
        DataSourceRemoveResult result = new DataSourceRemoveResult();
        try {
            result = requestor.dataSourceRemove(query, handler);
            cache.removeByDataSourceId(query.getDataSourceId());
            cachedImplementation.remove(query, null);
        } catch (Exception ex) {
            if (handler != null) {
                handler.onError(ex);
            } else {
                result = new DataSourceRemoveResult();
                result.setSuccess(false);
            }
        }
        return result;
    }

    @Override
    public DataSourceRemoveResult removeAll(int childDataSourceId, String childIdField, String parentIdFieldValue) throws IOException {
        RemoveDataQuery removeDataQuery = RemoveDataQuery.createForChildren(childDataSourceId, childIdField, parentIdFieldValue);
        DataSourceRemoveResult result = requestor.dataSourceRemove(removeDataQuery, null);
        cache.removeByDataSourceId(childDataSourceId);
        cachedImplementation.removeAll(childDataSourceId, childIdField, parentIdFieldValue);

        return result;
    }

    @Override
    public void select(final SelectDataQuery query, final AsyncHandler<DataSourceSelectResult> handler) {
        boolean fromCache = false;
        if (query.isAllowSelectFromCache()) {
            DataSourceSelectResult cachedResult = cache.get(query);
            if (cachedResult != null) {
                fromCache = true;
                handler.onSuccess(cachedResult);
            }
        }

        if (!fromCache) {
            final boolean finalFromCache = fromCache;
            BaseAsyncHandler<DataSourceSelectResult> baseAsyncHandler = new BaseAsyncHandler<DataSourceSelectResult>(handler) {
                @Override
                public void onSuccess(DataSourceSelectResult o) {
                    // Only successful results are cached, but failed ones still reach the caller's
                    // handler.
                    if (o.isSuccess()) {
                        RemoteImplementation.this.cache.put(query, o);
                        // Aggregate-query results are cached but are neither copied to the shadow
                        // store nor recorded in the row-count storage.
                        if (query.getAggregateFunction().getFunctionType() == DataSourceEnums.AggregateFunctionType.NONE) {
                            putToShadowCopy(o);
                            totalRowsStorage.datasourceTotalCount().put(query.getDataSourceId(), o.getTotal());
                        }
                    }

                    if (!finalFromCache) {
                        super.onSuccess(o);
                    }
                }
            };

            try {
                requestor.dataSourceSelect(query, baseAsyncHandler);
            } catch (Exception e) {
                e.printStackTrace();
                handler.onError(e);
            }
        }
    }


    private void putToShadowCopy(DataSourceSelectResult o) {
        cachedImplementation.putToShadowCopy(o);
    }

    @Override
    public DataSourceSelectResult selectSync(SelectDataQuery query) throws IOException {
        DataSourceSelectResult result = requestor.dataSourceSelect(query, null);
        if (result.isSuccess()) {
            cache.put(query, result);
        }
        if (query.getAggregateFunction().getFunctionType() == DataSourceEnums.AggregateFunctionType.NONE) {
            putToShadowCopy(result);
        }
        return result;
    }


    @Override
    public DataSourceUpdateResult update(Integer dataSourceId, String primaryKey, Map<String, String> data) throws IOException {
        UpdateDataQuery query = UpdateDataQuery.create(dataSourceId, primaryKey, data);
        return update(query);
    }


    @Override
    public DataSourceUpdateResult update(UpdateDataQuery query) throws IOException {

        // Cache and shadow are updated only after the server call returns. A shadow-store failure
        // is logged and does not affect the returned result.
        DataSourceUpdateResult res = requestor.dataSourceUpdate(query);
        cache.removeByDataSourceId(query.getDataSourceId());
        try {
            this.cachedImplementation.update(query);
        } catch (IOException e) {
            Log.e(TAG, "on update shadow", e);
        }

        return res;
    }


    @Override
    public DataSourcePackedRequestResult packedRequest(Map<String, DataQueryBase> queriesMap) throws IOException {
        return requestor.dataSourcePackedRequest(queriesMap, null);
    }

    /**
     * Empties only the in-memory result cache. The shadow store and the row counts stay as they
     * are.
     */
    public void clearCache(){
        cache.clear();
    }
}
