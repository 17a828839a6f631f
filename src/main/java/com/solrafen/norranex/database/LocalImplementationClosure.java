/*
 * Adds one map of values to a data source on a background thread, then passes the result or the
 * IOException to a handler.
 */
package com.solrafen.norranex.database;

import android.os.AsyncTask;

import com.solrafen.norranex.database.query.DataSourceAddResult;
import com.solrafen.norranex.interfaces.AsyncHandler;

import java.io.IOException;
import java.util.Map;

/**
 * All four fields must be set before execute(), since doInBackground reads them unchecked.
 */
class LocalImplementationClosure extends AsyncTask<Void, Void, Void> {
    LocalImplementation localImplementation;
    int dataSourceId;
    AsyncHandler handler;
    Map values;

    @Override
    protected Void doInBackground(Void... params) {
        try {
            final DataSourceAddResult addResult = localImplementation.add(dataSourceId, values);

            // The handler runs on the worker thread, not the UI thread.
            handler.onSuccess(addResult);

        } catch (IOException e) {
            e.printStackTrace();
            // Only IOException reaches onError, and any other exception escapes the task.
            handler.onError(e);
        }
        return null;
    }
}
