/*
 * Stores form submission tasks as FormSubmitTaskRecord rows in an SQLite database through OrmLite.
 * getHelper creates one shared instance and counts every call. Each getHelper must be paired with
 * exactly one close, and only the close that brings the count to zero closes the database and
 * clears the instance. Tasks are added, updated with a fresh timestamp, listed while unfinished by
 * last update, and deleted either by id or all unfinished at once. Raising the version drops the
 * table, and pending tasks are lost with it.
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
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class FormSubmitTaskHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Shared instance; null until the first getHelper call and null again after the last matching
     * close.
     */
    private static FormSubmitTaskHelper helper;

    /**
     * Number of getHelper calls that have not yet been matched by a close.
     */
    private static AtomicInteger usageCounter = new AtomicInteger(0);


    public final static String TAG = FormSubmitTaskHelper.class.getSimpleName();

    private Dao<FormSubmitTaskRecord, Integer> dao;

    private static final int DATABASE_VERSION = 11;

    public FormSubmitTaskHelper(Context context) {
        super(context, "FormSubmitTasks", null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, FormSubmitTaskRecord.class);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            TableUtils.dropTable(connectionSource, FormSubmitTaskRecord.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Left empty so that opening with a lower version keeps the existing table; the default
     * SQLiteOpenHelper behaviour throws instead.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private Dao<FormSubmitTaskRecord, Integer> getDao() throws SQLException {
        if (dao == null) {
            dao = getDao(FormSubmitTaskRecord.class);
        }
        return dao;
    }

    public FormSubmitTaskRecord add(FormSubmitTaskRecord record) throws SQLException {
        // create returns the number of rows inserted, and any count other than 1 becomes an
        // exception. On success OrmLite writes the generated id into the record that was passed
        // in.
        int rows = getDao().create(record);
        if (rows != 1)
            throw new SQLException("Can`t add local record");

        return record;
    }


    public static FormSubmitTaskHelper getHelper(Context context) {
        // The outer check skips the lock once the helper exists. The inner check stops two threads
        // that both saw null from each building a helper.
        if (helper == null) {

            synchronized (FormSubmitTaskHelper.class) {
                if (helper == null) {
                    helper = new FormSubmitTaskHelper(context.getApplicationContext());
                }
            }
        }

        // Counted on every call, including the one that created the helper.
        usageCounter.incrementAndGet();
        return helper;
    }


    @Override
    public void close() {
        // For example, two getHelper calls raise the count to 2. The first close drops it to 1 and
        // does nothing more. The second reaches 0, closes the database and clears helper, so the
        // next getHelper builds a new one.
        if (usageCounter.decrementAndGet() == 0) {
            super.close();
            helper = null;
        }
    }

    public FormSubmitTaskRecord update(FormSubmitTaskRecord record) throws SQLException {
        // Stamping the current time before writing puts this task after tasks updated earlier in
        // getUnfinished's order.
        record.setLastUpdateAt(Calendar.getInstance().getTime());
        getDao().update(record);
        return record;
    }

    public void deleteUnfinished() throws SQLException {
        DeleteBuilder<FormSubmitTaskRecord, Integer> builder = getDao().deleteBuilder();
        // Deletes every row whose finished flag is false; finished tasks are kept.
        builder.where().eq("finished", false);
        PreparedDelete<FormSubmitTaskRecord> deleteQuery = builder.prepare();
        getDao().delete(deleteQuery);
    }


    public List<FormSubmitTaskRecord> getUnfinished() throws SQLException {

        QueryBuilder<FormSubmitTaskRecord, Integer> builder = getDao().queryBuilder();
        builder.where().eq("finished", false);
        // Ascending order puts the least recently updated unfinished task first.
        builder.orderBy("lastUpdateAt", true);
        PreparedQuery<FormSubmitTaskRecord> query = builder.prepare();


        List<FormSubmitTaskRecord> result = getDao().query(query);
        return result;
    }


    public void remove(Integer record) throws SQLException {
        DeleteBuilder<FormSubmitTaskRecord, Integer> builder = getDao().deleteBuilder();
        // Deletes by primary key; an id that matches no row deletes nothing.
        builder.where().eq("id", record);
        PreparedDelete<FormSubmitTaskRecord> deleteQuery = builder.prepare();
        getDao().delete(deleteQuery);
    }
}
