/*
 * A reference-counted shared SQLite helper for the "PendingQueries" database, which holds queued
 * queries as PendingQueryRecord rows. Callers get it through getHelper, which builds it once from
 * the application context and increments a usage count. Each getHelper call must be paired with
 * one close, and only the close that brings the count to zero closes the database and clears the
 * shared instance. add and update write rows through one cached DAO. getUnfinished reads the
 * unfinished rows oldest first, and deleteUnfinished removes them. A schema version change
 * discards every queued row.
 */
package com.solrafen.norranex.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PendingQueryHelper extends OrmLiteSqliteOpenHelper {

    private static PendingQueryHelper helper;
    /**
     * Number of getHelper calls not yet matched by close.
     */
    private static AtomicInteger usageCounter = new AtomicInteger(0);

    public final static String TAG = PendingQueryHelper.class.getSimpleName();

    /**
     * Created on first use by getDao() and reused for the life of this helper.
     */
    private Dao<PendingQueryRecord,Integer> dao; //Object that used to execute queries etc.

    public PendingQueryHelper(Context context) {
        // Raising the schema version from 5 makes onUpgrade drop and recreate the table.
        super(context, "PendingQueries", null, 5);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, PendingQueryRecord.class);
        } catch (SQLException e) {
            // Errors are logged and not rethrown.
            Log.e(TAG, e.getMessage(), e);
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // no migration: drop the table and recreate it
        try {
            // The true argument ignores errors if the table is missing, so the rebuild can still
            // run.
            TableUtils.dropTable(connectionSource, PendingQueryRecord.class, true);
            onCreate(sqLiteDatabase, connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Returns the Database Access Object (DAO) for the PendingQueryRecord class. It will create it or just give the cached
     * value.
     * @return the cached or newly created DAO
     * @throws SQLException if the DAO can't be created
     */
    private Dao<PendingQueryRecord, Integer> getDao() throws SQLException {
        if (dao == null) {
            dao = getDao(PendingQueryRecord.class);
        }
        return dao;
    }

    public static PendingQueryHelper getHelper(Context context) {
        // The outer check skips the lock once the helper exists. The inner check stops two threads
        // that raced past it from both creating one.
        if (helper == null) {
            synchronized (PendingQueryHelper.class) {
                if (helper == null) {
                    helper = new PendingQueryHelper(context.getApplicationContext());
                }
            }
        }
        // Every call counts, including the one that created the helper; two callers leave the
        // count at 2.
        usageCounter.incrementAndGet();
        return helper;
    }

    @Override
    public void close() {

        // With the count at 2, the first close leaves 1 and the database open; the second reaches
        // 0, closes it, and makes the next getHelper build a new helper.
        if (usageCounter.decrementAndGet() == 0) {
            super.close();
            helper = null;
        }
    }

    public PendingQueryRecord add(PendingQueryRecord form) throws SQLException {
        // create returns the number of rows inserted, so any result other than 1 is treated as a
        // failure.
        if (getDao().create(form) != 1) {
            throw new SQLException("Can`t add local record");
        }
        return form;
    }

    public PendingQueryRecord update(PendingQueryRecord record) throws SQLException {
        // The row is matched by the record's id; the count of updated rows is ignored.
        getDao().update(record);
        return record;
    }
    public void deleteUnfinished() throws SQLException {
        DeleteBuilder<PendingQueryRecord, Integer> deleteBuilder = getDao().deleteBuilder();
        // Matches the "finished" column of PendingQueryRecord.
        deleteBuilder.where().eq("finished", false);
        PreparedDelete<PendingQueryRecord> prepareDelete = deleteBuilder.prepare();
        getDao().delete(prepareDelete);

    }

    public List<PendingQueryRecord> getUnfinished() throws SQLException {
        QueryBuilder<PendingQueryRecord,Integer> query = getDao().queryBuilder();
        // Sorting by ascending createdAt returns the oldest queued query first.
        query.orderBy("createdAt", true);
        query.where().eq("finished", false);
        PreparedQuery<PendingQueryRecord> preparedQuery = query.prepare();
        return getDao().query(preparedQuery);
    }
}
