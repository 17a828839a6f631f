/*
 * Routes add, update, remove, select and packed queries from a single lazily built instance to one
 * of four implementations, chosen again on every call from the config and the current
 * connectivity. Each public change first resolves a type, then calls that implementation. When the
 * type is SHADOW and the call succeeds, it saves the query as a pending query. It then tells the
 * datasource's listeners the reason and the keys. The remove overload that takes an explicit type
 * is the one exception and does neither. Listener sets are kept per datasource id in a map guarded
 * by its own lock, and callbacks run on the thread that made the change.
 */
package com.solrafen.norranex.database;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.database.orm.LocalDataSourceHelper;
import com.solrafen.norranex.database.orm.PendingQueryHelper;
import com.solrafen.norranex.database.orm.PendingQueryRecord;
import com.solrafen.norranex.database.orm.ShadowDataSourceHelper;
import com.solrafen.norranex.database.query.AddDataQuery;
import com.solrafen.norranex.database.query.DataQueryBase;
import com.solrafen.norranex.database.query.DataSourceAddResult;
import com.solrafen.norranex.database.query.DataSourceOperationResult;
import com.solrafen.norranex.database.query.DataSourcePackedRequestResult;
import com.solrafen.norranex.database.query.DataSourceRemoveResult;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.DataSourceUpdateResult;
import com.solrafen.norranex.database.query.PackedDataQuery;
import com.solrafen.norranex.database.query.RemoveDataQuery;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.database.query.UpdateDataQuery;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.utils.Utils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Entry point of all datasource operations. Chooses the implementation by the datasource:
 * local datasources are kept in the device database, remote ones on the server with a shadow
 * copy on the device. Without a connection, operations on remote datasources go to the shadow
 * copy and their queries are kept as pending queries, sent later by DatasourceSynchronizer.
 * Listeners registered for a datasource are told about the changes made through the manager.
 */
public class DataSourceManager {

    private static final String TAG = DataSourceManager.class.getSimpleName();

    /**
     * Created on first use in getInstance and never replaced.
     */
    private static DataSourceManager instance;

    /**
     * Holds the application context, which lives as long as the process, so the singleton does not
     * keep a shorter-lived context alive.
     */
    private final Context context;
    /**
     * The local and shadow implementations are the same class; they differ only in the database
     * helper set on each in the constructor.
     */
    private final LocalImplementation localImplementation;
    private final LocalImplementation shadowImplementation;
    private final RemoteImplementation remoteImplementation;
    private final DynamoDbImplementation dynamoDbImplementation;
    /**
     * Shared with remoteImplementation; syncDatasourceWithListeners drops one datasource's entries
     * from it directly.
     */
    private final DataSourceCache cache = new DataSourceCache();
    /**
     * Passed to RemoteImplementation and read back by getDatasourceTotalCount.
     */
    private final DataSourceRowCountStorage rowCountStorage = new DataSourceRowCountStorage();

    /**
     * Keyed by datasource id and guarded by synchronizing on the map itself; the sets are never
     * removed, even when they become empty.
     */
    private final Map<Integer, Set<DataSourceInvalidateListener>> listeners = new HashMap<>();

    private DataSourceManager(Context context) {
        this.context = context.getApplicationContext();

        localImplementation = new LocalImplementation(this);
        localImplementation.setLocalDataSourceHelper(LocalDataSourceHelper.getHelper(this.context));

        shadowImplementation = new LocalImplementation(this);
        shadowImplementation.setLocalDataSourceHelper(ShadowDataSourceHelper.getHelper(this.context));

        // The remote implementation gets the shadow implementation, the cache and the row-count
        // storage, so those objects are shared with the manager.
        remoteImplementation = new RemoteImplementation(shadowImplementation, cache, rowCountStorage);
        dynamoDbImplementation = new DynamoDbImplementation();
    }

    /**
     * Class-level synchronization keeps two threads from building two managers on the first call.
     */
    public static synchronized DataSourceManager getInstance() {
        if (instance == null) {
            instance = new DataSourceManager(NorranexApplication.getContext());
        }
        return instance;
    }

    // ---------------------------------------------------------------- implementation choice

    private DataSourceType getDataSourceType(int dataSourceId) {
        // The config is looked up on every call, so the type of the same datasource can change
        // between calls.
        DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(dataSourceId);
        DataSourceType type;
        // An id the config does not know is treated as a local datasource.
        if (dataSource == null) {
            type = DataSourceType.LOCAL;
        } else if (dataSource.getType() == DataSource.Type.GEOTRACKING_DYNAMO_DB) {
            type = DataSourceType.DYNAMO_DB;
        } else if (dataSource.isRemote()) {
            // Connectivity is checked per call. For example, a remote datasource maps to GLOBAL
            // while online and to SHADOW while offline.
            type = Utils.isConnected() ? DataSourceType.GLOBAL : DataSourceType.SHADOW;
        } else {
            type = DataSourceType.LOCAL;
        }
        return type;
    }

    private Implementation getImplementation(DataSourceType type) {
        Implementation implementation;
        // Any type without its own case falls through to the local implementation.
        switch (type) {
            case GLOBAL:
                implementation = remoteImplementation;
                break;
            case SHADOW:
                implementation = shadowImplementation;
                break;
            case DYNAMO_DB:
                implementation = dynamoDbImplementation;
                break;
            case LOCAL:
            default:
                implementation = localImplementation;
                break;
        }
        return implementation;
    }

    private Implementation getImplementation(int dataSourceId) {
        return getImplementation(getDataSourceType(dataSourceId));
    }

    // an operation on the shadow copy of a remote datasource is sent to the server later
    private void addPendingQuery(DataSourceType type, DataQueryBase query, DataSourceOperationResult shadowResult) {
        // Only a successful change to a shadow copy is queued; a failed one, or one done online,
        // leaves nothing to send later.
        if (type == DataSourceType.SHADOW && shadowResult.isSuccess()) {
            PendingQueryHelper helper = PendingQueryHelper.getHelper(context);
            try {
                // The record keeps both the query and the result the shadow copy produced for it.
                helper.add(new PendingQueryRecord(query, shadowResult));
            } catch (SQLException e) {
                // The error is logged and not rethrown, so the caller still gets the shadow result
                // and the listeners are still told.
                Log.e(TAG, "on saving pending query", e);
            } finally {
                // The helper is closed in every case, including when add throws.
                helper.close();
            }
        }
    }

    // ---------------------------------------------------------------- add

    public DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException {
        return add(AddDataQuery.create(dataSourceId, values));
    }

    public DataSourceAddResult add(AddDataQuery query) throws IOException {
        int dataSourceId = query.getDataSourceId();
        // The type is resolved once and used both to pick the implementation and to decide on
        // queueing. This way a connectivity change in the middle of the call cannot make the two
        // choices disagree.
        DataSourceType type = getDataSourceType(dataSourceId);
        DataSourceAddResult result = getImplementation(type).add(query);
        // addPendingQuery checks the type and the success itself, so no guard is needed here.
        addPendingQuery(type, query, result);
        notifyAdded(dataSourceId, result, query.getValues());
        return result;
    }

    private void notifyAdded(int dataSourceId, DataSourceAddResult result, Map<String, String> values) {
        if (result.isSuccess()) {
            // The affected key list holds just the primary key that the implementation gave the
            // new record.
            notifyListeners(dataSourceId, DataSourceInvalidateListener.Reason.RECORD_ADDED,
                    Collections.singletonList(result.getNorranexPrimaryKey()), values);
        }
    }

    // ---------------------------------------------------------------- remove

    public DataSourceRemoveResult remove(int dataSourceId, String primaryKey) throws IOException {
        DataSourceType type = getDataSourceType(dataSourceId);
        DataSourceRemoveResult result = getImplementation(type).remove(dataSourceId, primaryKey);
        // The guard means the query object is only built when the shadow copy was used;
        // addPendingQuery would reject other types anyway.
        if (type == DataSourceType.SHADOW) {
            addPendingQuery(type, RemoveDataQuery.create(dataSourceId, primaryKey), result);
        }
        notifyRemoved(dataSourceId, result);
        return result;
    }

    /**
     * Removes a record from the given implementation only; listeners are not told.
     */
    public DataSourceRemoveResult remove(int dataSourceId, String primaryKey, DataSourceType type) throws IOException {
        // Skips type resolution, pending queries and listeners, so the change is neither sent
        // later nor seen by listeners.
        return getImplementation(type).remove(dataSourceId, primaryKey);
    }

    public DataSourceRemoveResult remove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler) {
        int dataSourceId = query.getDataSourceId();
        DataSourceType type = getDataSourceType(dataSourceId);
        DataSourceRemoveResult result = getImplementation(type).remove(query, handler);
        // A null result means the implementation produced nothing yet; in that case nothing is
        // queued or notified here.
        if (result != null) {
            addPendingQuery(type, query, result);
            notifyRemoved(dataSourceId, result);
        }
        return result;
    }

    /**
     * Removes the records of a child datasource that refer to a parent record.
     */
    public DataSourceRemoveResult removeAll(int childDataSourceId, String childIdField, String parentIdValue) throws IOException {
        DataSourceType type = getDataSourceType(childDataSourceId);
        DataSourceRemoveResult result = getImplementation(type).removeAll(childDataSourceId, childIdField, parentIdValue);
        if (type == DataSourceType.SHADOW) {
            // The pending query is built for all children of the parent, matching the removeAll
            // that was run on the shadow copy.
            addPendingQuery(type, RemoveDataQuery.createForChildren(childDataSourceId, childIdField, parentIdValue), result);
        }
        notifyRemoved(childDataSourceId, result);
        return result;
    }

    private void notifyRemoved(int dataSourceId, DataSourceRemoveResult result) {
        if (result.isSuccess()) {
            // Deletions send an empty value map rather than null.
            notifyListeners(dataSourceId, DataSourceInvalidateListener.Reason.RECORD_DELETED,
                    result.getAffectedPrimaryKeys(), new HashMap<String, String>());
        }
    }

    // ---------------------------------------------------------------- update

    public DataSourceUpdateResult update(UpdateDataQuery query) throws IOException {
        int dataSourceId = query.getDataSourceId();
        DataSourceType type = getDataSourceType(dataSourceId);
        DataSourceUpdateResult result = getImplementation(type).update(query);
        // As in add, the query itself is queued, so no new query is built.
        addPendingQuery(type, query, result);
        notifyUpdated(dataSourceId, result, query.getNewValues());
        return result;
    }

    public DataSourceUpdateResult update(int dataSourceId, String primaryKey, Map<String, String> values) throws IOException {
        DataSourceType type = getDataSourceType(dataSourceId);
        DataSourceUpdateResult result = getImplementation(type).update(dataSourceId, primaryKey, values);
        if (type == DataSourceType.SHADOW) {
            addPendingQuery(type, UpdateDataQuery.create(dataSourceId, primaryKey, values), result);
        }
        notifyUpdated(dataSourceId, result, values);
        return result;
    }

    private void notifyUpdated(int dataSourceId, DataSourceUpdateResult result, Map<String, String> values) {
        if (result.isSuccess()) {
            notifyListeners(dataSourceId, DataSourceInvalidateListener.Reason.RECORD_UPDATED,
                    result.getAffectedPrimaryKeys(), values);
        }
    }

    // ---------------------------------------------------------------- select

    // without a connection a select on a remote datasource is done on its shadow copy, unless the
    // query needs the server
    private DataSourceType getSelectType(SelectDataQuery query) {
        DataSourceType type = getDataSourceType(query.getDataSourceId());
        // Offline, a query that cannot run on cached data is still sent to the remote
        // implementation. For example, with no connection and isCanBePerformedOnCachedData false,
        // the type goes from SHADOW to GLOBAL.
        if (type == DataSourceType.SHADOW && !query.isCanBePerformedOnCachedData()) {
            type = DataSourceType.GLOBAL;
        }
        return type;
    }

    public void select(SelectDataQuery query, AsyncHandler<DataSourceSelectResult> handler) {
        getImplementation(getSelectType(query)).select(query, handler);
    }

    public DataSourceSelectResult selectSync(SelectDataQuery query) throws IOException {
        return getImplementation(getSelectType(query)).selectSync(query);
    }

    /**
     * Selects from the given implementation, whatever the datasource is.
     */
    public DataSourceSelectResult selectSync(SelectDataQuery query, DataSourceType type) throws IOException {
        // Uses the given type without looking at the config or at connectivity.
        return getImplementation(type).selectSync(query);
    }

    // ---------------------------------------------------------------- packed requests

    /**
     * Runs the queries of the packed query; queries of datasources of different kinds go to their
     * own implementation and the results are joined.
     */
    public DataSourcePackedRequestResult packedRequest(PackedDataQuery packedQuery) throws IOException {
        // The EnumMap calls the implementations in enum declaration order, while each
        // LinkedHashMap keeps the packed query's own order within its type. For example, offline
        // queries "a" on a remote datasource and "b" on a local one form two groups, SHADOW {a}
        // and LOCAL {b}.
        Map<DataSourceType, Map<String, DataQueryBase>> queriesByType = new EnumMap<>(DataSourceType.class);
        for (Map.Entry<String, DataQueryBase> entry : packedQuery.getQueries().entrySet()) {
            DataSourceType type = getDataSourceType(entry.getValue().getDataSourceId());
            Map<String, DataQueryBase> queries = queriesByType.get(type);
            if (queries == null) {
                queries = new LinkedHashMap<>();
                queriesByType.put(type, queries);
            }
            queries.put(entry.getKey(), entry.getValue());
        }

        DataSourcePackedRequestResult result = new DataSourcePackedRequestResult();
        for (Map.Entry<DataSourceType, Map<String, DataQueryBase>> entry : queriesByType.entrySet()) {
            // Each group is sent to its implementation in one call, with the original keys.
            DataSourcePackedRequestResult typeResult = getImplementation(entry.getKey()).packedRequest(entry.getValue());
            for (Map.Entry<String, DataSourceOperationResult> operationResult : typeResult.getResultsMap().entrySet()) {
                // Keys come from one map, so results from different groups never overwrite each
                // other.
                result.setResultFor(operationResult.getKey(), operationResult.getValue());
                // Only results from the shadow copy are queued and told to listeners here; changes
                // made through the other implementations in a packed request produce no
                // notification from this method.
                if (entry.getKey() == DataSourceType.SHADOW) {
                    keepShadowChange(entry.getValue().get(operationResult.getKey()), operationResult.getValue());
                }
            }
            // Items that were not processed are carried over with the exception reported for them.
            for (Map.Entry<String, Exception> unprocessed : typeResult.getUnprocessedItems().entrySet()) {
                result.addUnprocessedItem(unprocessed.getKey(), unprocessed.getValue());
            }
        }
        return result;
    }

    // a change made by a packed query on a shadow copy is kept as a pending query and told to the listeners
    private void keepShadowChange(DataQueryBase query, DataSourceOperationResult shadowResult) {
        // The query is null when a result key has no match in the group's queries.
        if (query == null || !shadowResult.isSuccess()) {
            return;
        }
        // The query and the result must both be of the matching kind, so selects and mismatched
        // pairs are skipped.
        if (query instanceof AddDataQuery && shadowResult instanceof DataSourceAddResult) {
            addPendingQuery(DataSourceType.SHADOW, query, shadowResult);
            notifyAdded(query.getDataSourceId(), (DataSourceAddResult) shadowResult, ((AddDataQuery) query).getValues());
        } else if (query instanceof UpdateDataQuery && shadowResult instanceof DataSourceUpdateResult) {
            addPendingQuery(DataSourceType.SHADOW, query, shadowResult);
            notifyUpdated(query.getDataSourceId(), (DataSourceUpdateResult) shadowResult, ((UpdateDataQuery) query).getNewValues());
        } else if (query instanceof RemoveDataQuery && shadowResult instanceof DataSourceRemoveResult) {
            addPendingQuery(DataSourceType.SHADOW, query, shadowResult);
            notifyRemoved(query.getDataSourceId(), (DataSourceRemoveResult) shadowResult);
        }
    }

    /**
     * Runs the packed query in the background; the handler is called on the main thread.
     */
    public void packedRequest(final PackedDataQuery packedQuery, final AsyncHandler<DataSourcePackedRequestResult> handler) {
        // Any Exception thrown in the background is returned as the task's result, and
        // onPostExecute tells the two outcomes apart with instanceof. Listener notifications from
        // shadow changes therefore run on the background thread.
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                Object result;
                try {
                    result = packedRequest(packedQuery);
                } catch (Exception e) {
                    result = e;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof DataSourcePackedRequestResult) {
                    handler.onSuccess((DataSourcePackedRequestResult) result);
                } else {
                    // Anything that is not a packed result was stored by the catch block above, so
                    // this cast always holds an Exception.
                    handler.onError((Exception) result);
                }
            }
        }.execute();
    }

    // ---------------------------------------------------------------- caches

    /**
     * @return the number of records of the datasource as the last remote select returned it
     */
    public int getDatasourceTotalCount(int dataSourceId) {
        Integer total = rowCountStorage.datasourceTotalCount().get(dataSourceId);
        // A datasource with no stored count reports 0, the same as an empty one.
        return total != null ? total : 0;
    }

    public void clearCache() {
        // Clears the caches of all three implementations; the DynamoDB implementation is not
        // cleared here.
        remoteImplementation.clearCache();
        localImplementation.clearCache();
        shadowImplementation.clearCache();
    }

    public void clearMemoryCache() {
        // Only the remote implementation's cache is cleared; the local and shadow data stay as
        // they are.
        remoteImplementation.clearCache();
    }

    /**
     * The records of the datasource were changed outside the manager (e.g. a file was uploaded to it):
     * drops the cached results and tells the listeners.
     */
    public void syncDatasourceWithListeners(int dataSourceId) {
        cache.removeByDataSourceId(dataSourceId);
        // The reason is UNKNOWN and the key list is null, so listeners must handle a null key
        // list.
        notifyListeners(dataSourceId, DataSourceInvalidateListener.Reason.UNKNOWN, null, new HashMap<String, String>());
    }

    // ---------------------------------------------------------------- listeners

    public void registerInvalidateListener(DataSourceInvalidateListener listener, Integer... dataSourceIds) {
        synchronized (listeners) {
            for (Integer dataSourceId : dataSourceIds) {
                Set<DataSourceInvalidateListener> dataSourceListeners = listeners.get(dataSourceId);
                if (dataSourceListeners == null) {
                    // A set is created the first time an id gets a listener; because it is a set,
                    // registering the same listener twice for one id keeps it only once.
                    dataSourceListeners = new CopyOnWriteArraySet<>();
                    listeners.put(dataSourceId, dataSourceListeners);
                }
                dataSourceListeners.add(listener);
            }
        }
    }

    /**
     * Unregisters the listener from the given datasources, or from all when none is given.
     */
    public void unregisterInvalidateListener(DataSourceInvalidateListener listener, Integer... dataSourceIds) {
        synchronized (listeners) {
            // Passing no ids removes the listener from every datasource.
            if (dataSourceIds.length == 0) {
                for (Set<DataSourceInvalidateListener> dataSourceListeners : listeners.values()) {
                    dataSourceListeners.remove(listener);
                }
            } else {
                for (Integer dataSourceId : dataSourceIds) {
                    Set<DataSourceInvalidateListener> dataSourceListeners = listeners.get(dataSourceId);
                    if (dataSourceListeners != null) {
                        dataSourceListeners.remove(listener);
                    }
                }
            }
        }
    }

    public void notifyListeners(int dataSourceId, DataSourceInvalidateListener.Reason reason,
                                List<String> affectedPrimaryKeys, Map<String, String> values) {
        // The listeners are copied under the lock and called after it is released. This lets a
        // callback register or unregister listeners without blocking on the lock or changing the
        // set while it is being walked.
        List<DataSourceInvalidateListener> toNotify = new ArrayList<>();
        synchronized (listeners) {
            Set<DataSourceInvalidateListener> dataSourceListeners = listeners.get(dataSourceId);
            if (dataSourceListeners != null) {
                toNotify.addAll(dataSourceListeners);
            }
        }
        for (DataSourceInvalidateListener listener : toNotify) {
            // Runs on the caller's thread, one listener after another, in the set's insertion
            // order.
            listener.onDataSourceInvalidated(dataSourceId, reason, affectedPrimaryKeys, values);
        }
    }
}
