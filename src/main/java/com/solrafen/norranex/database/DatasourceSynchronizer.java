/*
 * Replays queued data-source queries against the server and reconciles local data with the
 * results. The constructor loads every unfinished pending record once through PendingQueryHelper,
 * and startSync then runs them in list order through NewNorranexRequestor. Order matters because a
 * successful add yields a mapping from its temporary primary key to the server's key. Later
 * queries in the same run have their where items rewritten with that mapping before they execute.
 * Each success is marked finished and persisted right away, and listeners of every data source
 * with at least one success are notified once at the end.
 */
package com.solrafen.norranex.database;

import android.content.Context;
import android.util.Log;

import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.database.orm.PendingQueryHelper;
import com.solrafen.norranex.database.orm.PendingQueryRecord;
import com.solrafen.norranex.database.query.AddDataQuery;
import com.solrafen.norranex.database.query.DataQueryBase;
import com.solrafen.norranex.database.query.DataQueryWithWhere;
import com.solrafen.norranex.database.query.DataSourceAddResult;
import com.solrafen.norranex.database.query.DataSourceOperationResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.network.NewNorranexRequestor;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DatasourceSynchronizer {
    private static final String TAG = DatasourceSynchronizer.class.getSimpleName();

    /**
     * Set only in init, and left null if loading fails with SQLException; getCount reports null as
     * 0, so startSync never iterates a null list.
     */
    private List<PendingQueryRecord> pendingQueries;
    private Context context;
    private Config config;

    public DatasourceSynchronizer(Context context, Config config) {
        this.context = context;
        this.config = config;
        init();
    }

    /**
     * Closes the helper in finally, so the database helper is released whether or not
     * getUnfinished throws.
     */
    private void init() {
        PendingQueryHelper helper = PendingQueryHelper.getHelper(context);
        try {
            this.pendingQueries = helper.getUnfinished();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            helper.close();
        }
    }

    public int getCount() {
        return this.pendingQueries != null ? this.pendingQueries.size() : 0;
    }

    /**
     * Returns true when nothing is pending or every attempted query succeeded. Any failed result
     * or exception sets it to false. An exception ends the loop, so later records are not
     * attempted, while records already marked finished stay persisted.
     */
    public boolean startSync() {
        boolean executeResult = true;
        PendingQueryHelper helper = PendingQueryHelper.getHelper(context);
        try {
            // Fake->Real mapping of temp primary keys, for add queries
            Map<String, String> primaryKeyMapping = new HashMap<>();

            int sizePendingQueries = getCount();
            Log.i(TAG, "Pending queries to execute: " + sizePendingQueries);

            if (sizePendingQueries > 0) {
                Set<Integer> affectedDataSources = new HashSet<>();
                try {
                    for (PendingQueryRecord pendingQuery : pendingQueries) {
                        DataQueryBase query = pendingQuery.getQuery();

                        Log.i(TAG, "Execute pending query " + query.toString());

                        // Resolve fake primary keys
                        if (query instanceof DataQueryWithWhere) {
                            // Runs before execution, so a query that targets a record added
                            // earlier in this run reaches the server with the real key.
                            substitutePrimaryKeys((DataQueryWithWhere) query, primaryKeyMapping);
                        }

                        // Skipped without being executed or marked finished and without changing
                        // the return value, so the record stays unfinished in storage.
                        if (query instanceof AddDataQuery && ((AddDataQuery) query).getValues() == null) {
                            Log.e(TAG, "AddDataQuery with null values");
                            continue;
                        }

                        DataSourceOperationResult result = NewNorranexRequestor.getSharedInstance().performQuery(query);
                        if (result.isSuccess()) {
                            Log.i(TAG, "Query successfully executed.");
                            if (query instanceof AddDataQuery && result instanceof DataSourceAddResult) {
                                Log.i(TAG, "Postprocess pended AddDataQuery.");
                                // The shadow result holds the temporary key handed out when the
                                // add was queued. For example, shadow key "tmp-1" and server key
                                // "42" map tmp-1 to 42, and a later query with
                                // norranex_primary_key = tmp-1 is sent with 42.
                                DataSourceAddResult shadowResult = (DataSourceAddResult) pendingQuery.getShadowResult();
                                String fakePrimaryKey = shadowResult.getNorranexPrimaryKey();
                                String realPrimaryKey = ((DataSourceAddResult) result).getNorranexPrimaryKey();

                                primaryKeyMapping.put(fakePrimaryKey, realPrimaryKey);

                                Log.i(TAG, "Removing from shadow datasource.");
                                // Drops the temporary row from the shadow source, then fetches the
                                // record under its real key with a single-row select.
                                DataSourceManager.getInstance().remove(query.getDataSourceId(), fakePrimaryKey, DataSourceType.SHADOW);
                                DataSourceManager.getInstance().selectSync(createSelectQueryForPk(query.getDataSourceId(), realPrimaryKey));
                            }

                            // A set, so each data source is notified once however many of its
                            // queries succeeded.
                            affectedDataSources.add(query.getDataSourceId());

                            // Persisted per record rather than after the loop, so an exception
                            // later in the run does not make this query reappear in getUnfinished.
                            pendingQuery.setFinished(true);
                            helper.update(pendingQuery);
                        } else {
                            Log.e(TAG, "Query execution error.");
                            executeResult = false;
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "startSync error: " + ex.getMessage(), ex);
                    executeResult = false;
                }
                // Also reached after an exception, so sources changed before the failure are still
                // notified.
                notifyDataSourceListeners(affectedDataSources);
            } else {
                Log.i(TAG, "No pending queries to synchronize.");
            }
        } finally {
            helper.close();
        }
        return executeResult;
    }

    private void notifyDataSourceListeners(Set<Integer> affectedDataSources) {
        for (Integer datasourceId : affectedDataSources) {
            // Sends reason UNKNOWN with a null argument and an empty map for every affected
            // source.
            DataSourceManager.getInstance().notifyListeners(datasourceId, DataSourceInvalidateListener.Reason.UNKNOWN, null, new HashMap<>());
        }
    }

    /**
     * Only where items on the field with id "norranex_primary_key" are touched. Each query-var
     * value found in the mapping is replaced through Entry.setValue, and values not in the mapping
     * are left as they are.
     */
    private void substitutePrimaryKeys(DataQueryWithWhere query, Map<String, String> primaryKeyMapping) {
        for (WhereItem whereItem : query.getWhereItems()) {
            // Check if primary key is present
            if (whereItem.getField().getId().equals("norranex_primary_key")) {
                // Substitute all entries
                for (Map.Entry<String, String> queryVar : whereItem.getQueryVars().entrySet()) {
                    String oldValue = queryVar.getValue();
                    if (primaryKeyMapping.containsKey(oldValue)) {
                        queryVar.setValue(primaryKeyMapping.get(oldValue));
                    }
                }
            }
        }
    }


    /**
     * Builds a one-row select with a single EQUALS condition, joined by "AND", on the primary key
     * field defined for the data source in config.
     */
    private SelectDataQuery createSelectQueryForPk(int dataSourceId, String primaryKey) {
        DataSource dataSource = this.config.getDataSourceById(dataSourceId);
        SelectDataQuery selectDataQuery = new SelectDataQuery();

        selectDataQuery.setDataSourceId(dataSourceId);
        selectDataQuery.setPageSize(1);

        DataField pkField = dataSource.getPrimaryKeyField();
        selectDataQuery.setWhereItems(Collections.singletonList(new WhereItem(pkField, AdvancedSearchCondition.EQUALS, primaryKey, "AND")));
        return selectDataQuery;
    }

}
