package com.solrafen.norranex.ui.activities;

import android.os.AsyncTask;
import android.util.Log;

import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.network.NewNorranexRequestor;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the items of a datasource query page by page (the query's page size; the start is the page
 * number) and keeps the loaded items. Pages are selected in the background through the
 * DataSourceManager; the listener hears of them on the main thread.
 */
public class DataSourceAdapter {

    private static final String TAG = DataSourceAdapter.class.getSimpleName();

    public interface Listener {
        /**
         * The loaded items were dropped before the query runs again.
         */
        void onCacheReset(DataSourceAdapter dataSourceAdapter);

        void onDataLoadingStarted(DataSourceAdapter dataSourceAdapter);

        /**
         * @param newLoadedItems the items of the page just loaded; all loaded items are in the adapter
         */
        void onDataLoaded(DataSourceAdapter dataSourceAdapter, List<DatasourceItem> newLoadedItems);

        void onDataLoadingError(Exception e);
    }

    private final SelectDataQuery query;
    private final List<DatasourceItem> items = new ArrayList<>();
    private int loadedPages;
    private int total = -1;
    private boolean replaceOnLoad;
    private LoadTask loadTask;
    private Listener listener;

    /**
     * @param requestor not needed: the DataSourceManager sends the query to the datasource's own
     *                  implementation (local, remote or DynamoDB)
     */
    public DataSourceAdapter(SelectDataQuery query, NewNorranexRequestor requestor) {
        this.query = query;
    }

    public SelectDataQuery getQuery() {
        return query;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isLoading() {
        return loadTask != null;
    }

    public int getCurrentCount() {
        return items.size();
    }

    public DatasourceItem getItem(int position) {
        return items.get(position);
    }

    public void remove(DatasourceItem item) {
        if (items.remove(item) && total > 0) {
            total--;
        }
    }

    /**
     * Loads the next page, unless one is loading or all are loaded.
     */
    public void loadMore() {
        if (isLoading() || (total >= 0 && items.size() >= total)) {
            return;
        }
        // a copy, so that changes of the query while the page loads do not touch it
        SelectDataQuery pageQuery = new SelectDataQuery(query);
        pageQuery.setStart(loadedPages);
        loadTask = new LoadTask(pageQuery);
        if (listener != null) {
            listener.onDataLoadingStarted(this);
        }
        loadTask.execute();
    }

    /**
     * Runs the query again from its first page, dropping a page that is loading. The loaded items are
     * replaced when the first page comes; with resetCache they are dropped at once.
     */
    public void doQuery(boolean resetCache) {
        if (loadTask != null) {
            loadTask.cancel(false);
            loadTask = null;
        }
        loadedPages = 0;
        total = -1;
        replaceOnLoad = true;
        if (resetCache) {
            items.clear();
            if (listener != null) {
                listener.onCacheReset(this);
            }
        }
        loadMore();
    }

    private class LoadTask extends AsyncTask<Void, Void, DataSourceSelectResult> {

        private final SelectDataQuery pageQuery;
        private Exception error;

        LoadTask(SelectDataQuery pageQuery) {
            this.pageQuery = pageQuery;
        }

        @Override
        protected DataSourceSelectResult doInBackground(Void... params) {
            try {
                return DataSourceManager.getInstance().selectSync(pageQuery);
            } catch (Exception e) {
                Log.e(TAG, "select", e);
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(DataSourceSelectResult result) {
            if (loadTask != this) {
                return;
            }
            loadTask = null;
            if (result == null || !result.isSuccess()) {
                if (listener != null) {
                    listener.onDataLoadingError(error != null ? error : new Exception());
                }
                return;
            }
            if (replaceOnLoad) {
                items.clear();
                replaceOnLoad = false;
            }
            items.addAll(result.getItems());
            total = result.getTotal();
            loadedPages++;
            if (listener != null) {
                listener.onDataLoaded(DataSourceAdapter.this, result.getItems());
            }
        }
    }
}
