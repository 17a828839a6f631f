/*
 * Uploads location fixes stored in the local database to DynamoDB tables and deletes the ones that
 * were written. One lazily created instance is shared by all callers. A busy flag, tested and set
 * under a lock, makes an overlapping call return immediately instead of running a second upload.
 * For each table name found among the stored rows, its records are split into chunks of 25, each
 * record becomes a put request, and the chunk is sent as one batch through AwsWrapper. A chunk is
 * removed locally only when no failed batch comes back, so anything that was not written stays
 * stored for the next sync.
 */
package com.solrafen.norranex.service.geotracking;

import android.content.Context;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.PutRequest;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;
import com.google.common.collect.Lists;
import com.solrafen.norranex.database.DynamoDbHelper;
import com.solrafen.norranex.database.orm.GeotrackingLocationHelper;
import com.solrafen.norranex.database.orm.GeotrackingLocationRecord;
import com.solrafen.norranex.network.amazon.AwsWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackingSynchronizer {
    private static final String TAG = TrackingSynchronizer.class.getSimpleName();
    /**
     * The single shared instance, created on first use by get().
     */
    private static TrackingSynchronizer TRACKING_SYNCHRONIZER;
    /**
     * Set by isSyncInProgress() when a sync begins and cleared at the end of
     * syncLocationToDynamoTable.
     */
    private boolean isSyncInProgress = false;

    /**
     * Double-checked locking, so only the first caller creates the instance.
     */
    public static TrackingSynchronizer get() {
        if (TRACKING_SYNCHRONIZER == null) {
            synchronized (TrackingSynchronizer.class) {
                if (TRACKING_SYNCHRONIZER == null) {
                    TRACKING_SYNCHRONIZER = new TrackingSynchronizer();
                }
            }
        }
        return TRACKING_SYNCHRONIZER;
    }

    private TrackingSynchronizer() {}

    /**
     * Returns false if any exception escaped during the upload. It returns true on success and
     * also when another sync was already running and this call did nothing.
     */
    public boolean syncLocationToDynamoTable(Context context) {
        boolean result = true;
        // Checking the flag also sets it, so of two concurrent callers only the first proceeds.
        if (isSyncInProgress()) {
            return result;
        }

        GeotrackingLocationHelper helper = new GeotrackingLocationHelper(context);
        try {
            // Each record here is read only for its table name, and rows with a null table name
            // are skipped.
            List<GeotrackingLocationRecord> tableNames = helper.getCollectedDynamoTableNameIn();
            for (GeotrackingLocationRecord tableColumn: tableNames) {
                String tableName = tableColumn.getDynamoTableName();
                if (tableName != null) {
                    List<GeotrackingLocationRecord> list = helper.getCollectedLocationsForTable(tableName);
                    // Chunks are consecutive sublists: 60 records become chunks of 25, 25 and 10.
                    List<List<GeotrackingLocationRecord>> portions = Lists.partition(list, 25);
                    for (List<GeotrackingLocationRecord> item : portions) {
                        List<GeotrackingLocationRecord> removeList =
                                sendLocationToDynamoTable(tableName, item);
                        // A null result means the chunk was empty or the batch failed, so those
                        // records stay stored.
                        if (removeList != null) {
                            helper.remove(removeList);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "On retreiving collected coordinates ", ex);
            result = false;
        } finally {
            helper.close();
        }
        // Cleared after both success and failure, so the next call can run.
        isSyncInProgress = false;
        return result;
    }

    /**
     * Returns sourceList when the batch write succeeds, or null when the list is empty or the
     * write failed.
     */
    private List<GeotrackingLocationRecord> sendLocationToDynamoTable(String tableName,
                                                                      List<GeotrackingLocationRecord> sourceList)
            throws AmazonClientException {
        if (sourceList.isEmpty()) {
            return null;
        }
        List<WriteRequest> forumList = new ArrayList<>();
        for (GeotrackingLocationRecord record: sourceList) {
            Map<String, AttributeValue> item = new HashMap<>();
            item.put("sessionId", DynamoDbHelper.attributeFromObject(record.getSessionId()));
            item.put("latitude", DynamoDbHelper.attributeFromObject(record.getLatitude()));
            item.put("longitude", DynamoDbHelper.attributeFromObject(record.getLongitude()));
            item.put("time", DynamoDbHelper.attributeFromObject(record.getUtcTime()));
            item.put("accuracy", DynamoDbHelper.attributeFromObject(record.getAccuracy()));
            item.put("speed", DynamoDbHelper.attributeFromObject(record.getSpeed()));
            // Mapping entries with a null or empty value are skipped. A mapping key equal to a
            // fixed attribute name such as "time" overwrites that attribute, because put replaces
            // existing keys.
            Map<String, String> dataMap = record.getDataMapping();
            if (dataMap != null && !dataMap.isEmpty()) {
                for (Map.Entry<String, String> elem : dataMap.entrySet()) {
                    String val = elem.getValue();
                    if (val != null && !val.isEmpty()) {
                        item.put(elem.getKey(), DynamoDbHelper.attributeFromObject(val));
                    }
                }
            }
            PutRequest putRequest = new PutRequest().withItem(item);
            forumList.add(new WriteRequest(putRequest));
        }
        AwsWrapper.FailedBatch failedBatch =
                AwsWrapper.get().batchWriteToDynamoTable(tableName, forumList);
        // Any returned failed batch is treated as failure of the whole chunk, so none of its
        // records are deleted.
        if (failedBatch != null) {
            Exception e = failedBatch.getException();
            Log.e(TAG, "batchWriteToDynamoTable: " + e.getMessage(), e);
            return null;
        }
        return sourceList;
    }

    /**
     * Synchronized test-and-set: returns the previous state and always leaves the flag true.
     */
    private synchronized boolean isSyncInProgress() {
        if (isSyncInProgress) {
            return true;
        }
        isSyncInProgress = true;
        return false;
    }
}
