package com.solrafen.norranex.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SaveFormValueHelper extends OrmLiteSqliteOpenHelper {

    private static SaveFormValueHelper helper;
    private static AtomicInteger usageCounter = new AtomicInteger(0);

    public final static String TAG = SaveFormValueHelper.class.getSimpleName();

    private Dao<SaveFormValueRecord, Integer> dao; //Object that used to execute queries etc.

    public SaveFormValueHelper(Context context) {
        super(context, "FormValues", null, 9);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, SaveFormValueRecord.class);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // no migration: drop the table and recreate it
        try {
            TableUtils.dropTable(connectionSource, SaveFormValueRecord.class, true);
            onCreate(db, connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // downgrades are ignored
    }

    /**
     * Returns the Database Access Object (DAO) for the SaveFormValueRecord class. It will create it or just give the cached
     * value.
     * @return the cached or newly created DAO
     * @throws SQLException if the DAO can't be created
     */
    private Dao<SaveFormValueRecord, Integer> getDao() throws SQLException {
        if (dao == null) {
            dao = getDao(SaveFormValueRecord.class);
        }
        return dao;
    }

    public static synchronized SaveFormValueHelper getHelper(Context context) {

        if (helper == null) {
            helper = new SaveFormValueHelper(context.getApplicationContext());
        }
        usageCounter.incrementAndGet();
        return helper;
    }

    @Override
    public void close() {

        if (usageCounter.decrementAndGet() == 0) {
            super.close();
            helper = null;
        }
    }

    public SaveFormValueRecord save(SaveFormValueRecord form) throws SQLException {

        Dao.CreateOrUpdateStatus createOrUpdateStatus = getDao().createOrUpdate(form);

        if (createOrUpdateStatus.getNumLinesChanged() != 1) {
            throw new SQLException("Can`t add local record");
        }
        return form;
    }

    /**
     * Deletes this data object from the database.
     */
    public SaveFormValueRecord delete(SaveFormValueRecord record) throws SQLException {
        getDao().delete(record);
        return record;
    }


    /**
     * <p>Return one form value if stored  with specified formId and datasourceItemPrimaryKey</p>
     * <p>Can return null if record does not exists</p>
     * @param formId - form identificator
     * @param datasourceItemPrimaryKey - primary key of selected item from list
     * @return saved form value
     * @throws SQLException if the query fails
     */
    public SaveFormValueRecord selectOne(String formId, String datasourceItemPrimaryKey) throws SQLException{
        QueryBuilder<SaveFormValueRecord,Integer> queryBuilder =
                getDao().queryBuilder();

        Where<SaveFormValueRecord,Integer> where = queryBuilder.where();
        where.eq("formId", formId);
        where.eq("dataSourceItemPrimaryKey", datasourceItemPrimaryKey);
        where.and(2);
        queryBuilder.setWhere(where);

        final PreparedQuery<SaveFormValueRecord> preparedQuery = queryBuilder.prepare();
        List<SaveFormValueRecord> list = getDao().query(preparedQuery);
        return list.size() == 1 ? list.get(0) : null;
    }

}
