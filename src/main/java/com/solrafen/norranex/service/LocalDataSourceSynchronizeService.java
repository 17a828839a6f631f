/*
 * Copies every row of each local data source that is not yet recorded as synchronized from the
 * global store into local storage, skipping rows flagged as deleted and stripping system fields.
 * The list of synchronized data source ids is read from app preferences, grows by one id for each
 * source whose select succeeds, and is written back once after all sources are processed, so later
 * runs skip those sources.
 */
package com.solrafen.norranex.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.common.collect.FluentIterable;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DataSourceType;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.AddDataQuery;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.preferences.AppPrefs;
import com.solrafen.norranex.preferences.PreferenceManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalDataSourceSynchronizeService extends IntentService {

    private static final String TAG = LocalDataSourceSynchronizeService.class.getSimpleName();

    public LocalDataSourceSynchronizeService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        copyDataFromRemoteToLocal();
    }

    private void copyDataFromRemoteToLocal() {
        AppPrefs appPrefs = PreferenceManager.getAppPrefs();
        List<Long> synchronizedDs = appPrefs.getSynchronizedLocalDataSources();

        Iterable<DataSource> dsToSync = DataSourceUtils.getLocalDataSourcesNeededToSync(synchronizedDs);
        // This check only logs; the loop below simply runs zero times when nothing needs syncing.
        if (FluentIterable.from(dsToSync).isEmpty()) {
            Log.i(TAG, "No new local data sources to sync");
        }
        for (DataSource dataSource : dsToSync) {
            int dataSourceId = dataSource.getId();
            SelectDataQuery query = new SelectDataQuery();
            // A single page of unbounded size makes the one select return every row of the source
            // at once.
            query.setPageSize(Integer.MAX_VALUE);
            query.setDataSourceId(dataSourceId);
            Log.i(TAG, String.format("Started synchronization of local DataSource %s (%d)", dataSource.getName(), dataSource.getId()));

            try {
                DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query, DataSourceType.GLOBAL);
                if (result.getItems() != null && !result.getItems().isEmpty()) {
                    // One query object is reused for all rows of this source; only its values are
                    // replaced before each add.
                    AddDataQuery addDataQuery = new AddDataQuery();
                    addDataQuery.setDataSourceId(dataSourceId);
                    for (DatasourceItem item : result.getItems()) {
                        try {
                            if (!item.isNorranexIsDeleted()) {
                                // A fresh map is filled so that removing system fields leaves the
                                // item's own raw values untouched.
                                Map<String, String> values = new HashMap<>();
                                values.putAll(item.getRawValues());
                                //remove system fields
                                for (String field : DataField.getSystemFields()) {
                                    if (item.getRawValues().containsKey(field)) {
                                        values.remove(field);
                                    }
                                }
                                addDataQuery.setValues(values);
                                DataSourceManager.getInstance().add(addDataQuery);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                }
                // Reached even when the select returned no rows, so an empty source is marked
                // done; an exception from the select skips this line and leaves the id out, so the
                // next run retries that source.
                synchronizedDs.add((long)dataSourceId);
                Log.i(TAG, String.format("Local DataSource %s (%d) synchronized", dataSource.getName(), dataSource.getId()));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        // The saved list holds ids from earlier runs plus those added in this run.
        appPrefs.setSynchronizedLocalDataSources(synchronizedDs);
    }

    public static Intent createIntent(Context context) {
        // The application context is used so the intent does not keep a reference to a short-lived
        // caller context.
        return new Intent(context.getApplicationContext(), LocalDataSourceSynchronizeService.class);
    }

}
