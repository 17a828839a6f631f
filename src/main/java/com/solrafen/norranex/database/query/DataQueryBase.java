package com.solrafen.norranex.database.query;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of all datasource queries. Queries are serializable: offline queries are stored in
 * the pending queries table and replayed later (see DatasourceSynchronizer).
 */
public abstract class DataQueryBase implements Serializable {

    private static final long serialVersionUID = 1L;

    private int dataSourceId;
    // false if the query must go to the server even when a copy of the records is on the device
    private boolean canBePerformedOnCachedData = true;

    public DataQueryBase() {
    }

    public DataQueryBase(DataQueryBase src) {
        this.dataSourceId = src.dataSourceId;
        this.canBePerformedOnCachedData = src.canBePerformedOnCachedData;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public boolean isCanBePerformedOnCachedData() {
        return canBePerformedOnCachedData;
    }

    public void setCanBePerformedOnCachedData(boolean canBePerformedOnCachedData) {
        this.canBePerformedOnCachedData = canBePerformedOnCachedData;
    }

    /**
     * @return the query as one command of a packed request ("listOperation" parameters)
     */
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        toJson(result);
        return result;
    }

    protected void toJson(JSONObject result) throws JSONException {
        result.put("datasourceId", getDataSourceId());
        result.put("format", "json");
    }

    @Override
    public String toString() {
        String json;
        try {
            json = toJson().toString();
        } catch (Exception e) {
            json = "";
        }
        return getClass().getSimpleName() + json;
    }
}
