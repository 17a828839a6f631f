/*
 * Keeps collected location records in an SQLite database named "geotracking" through OrmLite,
 * grouped by a dynamoTableName column. Records are inserted one at a time, read back by table
 * name, and deleted in batches by passing record objects. One query returns the distinct table
 * names that currently have records, and another returns one name's records, so the two can be
 * combined to process records one name at a time. Raising the version drops the table along with
 * any stored locations.
 */
package com.solrafen.norranex.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

public class GeotrackingLocationHelper extends OrmLiteSqliteOpenHelper {

    private static final int DATABASE_VERSION = 8;

    public static final String TAG = GeotrackingLocationHelper.class.getSimpleName();

    /**
     * Cached DAO, created on first use by getGeotrackingDao and reused for every later query.
     */
    private Dao<GeotrackingLocationRecord, Integer> shadowDataSourceDao;

    public GeotrackingLocationHelper(Context context) {
        super(context.getApplicationContext(), "geotracking", null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, GeotrackingLocationRecord.class);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Passing true for ignoreErrors lets the rebuild continue even when the table is
            // already missing.
            TableUtils.dropTable(connectionSource, GeotrackingLocationRecord.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private Dao<GeotrackingLocationRecord, Integer> getGeotrackingDao() throws SQLException {
        if (shadowDataSourceDao == null) {
            shadowDataSourceDao = getDao(GeotrackingLocationRecord.class);
        }
        return shadowDataSourceDao;
    }

    public List<GeotrackingLocationRecord> getCollectedLocationsForTable(String tableName) throws SQLException {

        QueryBuilder<GeotrackingLocationRecord, Integer> queryBuilder = getGeotrackingDao().queryBuilder();

        // Matches the table name exactly; a name with no records gives an empty list.
        queryBuilder.where().eq("dynamoTableName", tableName);
        PreparedQuery<GeotrackingLocationRecord> preparedQuery = queryBuilder.prepare();

        return getGeotrackingDao().query(preparedQuery);
    }

    public List<GeotrackingLocationRecord> getCollectedDynamoTableNameIn() throws SQLException {
        QueryBuilder<GeotrackingLocationRecord, Integer> queryBuilder = getGeotrackingDao().queryBuilder();
        // Only dynamoTableName is selected, with DISTINCT, so each returned record stands for one
        // name and its other fields are left unset.
        queryBuilder.distinct().selectColumns("dynamoTableName");
        PreparedQuery<GeotrackingLocationRecord> preparedQuery = queryBuilder.prepare();
        return getGeotrackingDao().query(preparedQuery);
    }

    public void insert(GeotrackingLocationRecord record) throws SQLException {
        getGeotrackingDao().create(record);
    }

    public void remove(List<GeotrackingLocationRecord> result) throws SQLException {
        // OrmLite matches the records to delete by their ids, so the records passed must carry the
        // ids read from this database.
        getGeotrackingDao().delete(result);
    }
}
