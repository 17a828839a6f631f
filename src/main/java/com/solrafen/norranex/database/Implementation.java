/*
 * Contract that a storage backend fulfils for adding, removing, selecting and updating data-source
 * records. Add, remove and update each take either raw arguments, meaning a data-source id with a
 * key or value map, or a prepared query object. Select comes in two forms: a callback form that
 * delivers its result to an AsyncHandler, and a blocking form that returns it. packedRequest sends
 * several queries at once, keyed by caller-chosen strings.
 */
package com.solrafen.norranex.database;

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

import java.io.IOException;
import java.util.Map;

interface Implementation {

    DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException;
    DataSourceAddResult add(AddDataQuery query) throws IOException;
    DataSourceRemoveResult remove(int dataSourceId, String pk) throws IOException;
    /**
     * Takes a handler and also returns a result, so callers can get the outcome either way.
     */
    DataSourceRemoveResult remove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler);
    /**
     * Removes child records whose childIdField equals the given parent value.
     */
    DataSourceRemoveResult removeAll(int childDataSourceId, String childIdField, String parentIdValue) throws IOException;
    void select(SelectDataQuery query, AsyncHandler<DataSourceSelectResult> handler);
    DataSourceSelectResult selectSync(SelectDataQuery query) throws IOException;
    DataSourceUpdateResult update(UpdateDataQuery query) throws IOException;
    DataSourceUpdateResult update(Integer dataSourceId, String pk, Map<String, String> values) throws IOException;
    DataSourcePackedRequestResult packedRequest(Map<String, DataQueryBase> queries) throws IOException;
}
