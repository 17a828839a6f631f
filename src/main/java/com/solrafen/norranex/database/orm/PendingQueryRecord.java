/*
 * An ORMLite row for one queued DataQueryBase, stored in serialised form together with a
 * serialised DataSourceOperationResult, a creation time and a finished flag. The two-argument
 * constructor stamps createdAt with the current time, which PendingQueryHelper.getUnfinished sorts
 * on. The empty constructor lets the ORM build records when reading rows. A record starts
 * unfinished and is picked up by getUnfinished and deleteUnfinished until it is set finished and
 * saved.
 */
package com.solrafen.norranex.database.orm;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solrafen.norranex.database.query.DataQueryBase;
import com.solrafen.norranex.database.query.DataSourceOperationResult;

import java.util.Calendar;
import java.util.Date;

@DatabaseTable(tableName = "PendingQueries")
public class PendingQueryRecord {
    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    /**
     * Stored as serialised Java bytes, so the stored object must be serialisable.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private DataQueryBase query;

    @DatabaseField(columnName = "createdAt")
    private Date createdAt;

    @DatabaseField(columnName = "finished")
    private boolean finished = false;

    @DatabaseField(columnName = "shadowResult", dataType = DataType.SERIALIZABLE)
    private DataSourceOperationResult shadowResult;

    public PendingQueryRecord() {
        // for orm
    }

    public PendingQueryRecord(DataQueryBase query, DataSourceOperationResult shadowResult){
        this.setQuery(query);
        this.setShadowResult(shadowResult);
        // The creation time is taken when the record is built, not when it is added to the
        // database.
        this.setCreatedAt(Calendar.getInstance().getTime());
    }

    public DataQueryBase getQuery() {
        return query;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setQuery(DataQueryBase query) {
        this.query = query;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public DataSourceOperationResult getShadowResult() {
        return shadowResult;
    }

    public void setShadowResult(DataSourceOperationResult shadowResult) {
        this.shadowResult = shadowResult;
    }
}
