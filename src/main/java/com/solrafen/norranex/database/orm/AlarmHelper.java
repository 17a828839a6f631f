/*
 * Opens an SQLite database named "alarms" through OrmLite and reads and writes AlarmRecord rows in
 * it. The framework calls onCreate for a new database file and onUpgrade when the stored version
 * is lower than DATABASE_VERSION. onUpgrade drops and rebuilds the table, so every stored alarm is
 * lost. All query methods go through getAlarmDao, which builds the DAO once and then reuses it.
 */
package com.solrafen.norranex.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

public class AlarmHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Raising this number makes onUpgrade drop the alarm table and rebuild it empty.
     */
    private static final int DATABASE_VERSION = 5;

    public static final String TAG = AlarmHelper.class.getSimpleName();

    private Dao<AlarmRecord, Integer> alarmDao;

    public AlarmHelper(Context context) {
        // Passing the application context means the helper never holds on to the caller's own
        // context.
        super(context.getApplicationContext(), "alarms", null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, AlarmRecord.class);
        } catch (SQLException e) {
            // The error is only logged and not rethrown, so opening the database goes on even when
            // the table was not created.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            TableUtils.dropTable(connectionSource, AlarmRecord.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Synchronized so that two first calls made at the same time create only one DAO.
     */
    private synchronized Dao<AlarmRecord, Integer> getAlarmDao() throws SQLException {
        if (alarmDao == null) {
            alarmDao = getDao(AlarmRecord.class);
        }
        return alarmDao;
    }

    public List<AlarmRecord> getAllAlarms() throws SQLException {
        return getAlarmDao().queryForAll();
    }

    public List<AlarmRecord> getActiveAlarms() throws SQLException {
        QueryBuilder<AlarmRecord, Integer> queryBuilder = getAlarmDao().queryBuilder();
        // Matches rows whose active column is true; the column name comes from AlarmRecord.
        queryBuilder.where().eq(AlarmRecord.IS_ACTIVE_COLUMN, true);
        return getAlarmDao().query(queryBuilder.prepare());
    }

    public void removeAlarm(AlarmRecord record) throws SQLException {
        getAlarmDao().delete(record);
    }

    public void add(AlarmRecord record) throws SQLException {
        // createOrUpdate inserts a new row when no row has the record's id, and overwrites that
        // row when one does.
        getAlarmDao().createOrUpdate(record);
    }

    public void updateAlarm(AlarmRecord record) throws SQLException {
        // update only changes an existing row, matched by id; it never inserts one.
        getAlarmDao().update(record);
    }
}
