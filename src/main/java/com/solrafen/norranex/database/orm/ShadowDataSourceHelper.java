/*
 * Keeps a local SQLite copy of data-source records, each keyed by a data source id plus a string
 * primary key and holding its fields as a string map. Callers share one instance from getHelper,
 * which is reference-counted, so close only releases the database once every getHelper call has
 * been matched. All reads and writes go through one lazily created DAO for ShadowDataSourceRecord.
 * Records created locally get negative keys counting down from -100; update merges new fields into
 * the stored map, while updateOrCreate replaces the map inside a transaction. Schema version 4
 * keeps rows when migrating from version 3 and rebuilds the table empty for any other upgrade.
 */
package com.solrafen.norranex.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public class ShadowDataSourceHelper extends OrmLiteSqliteOpenHelper implements DataSourceHelperImpl<DataSourceRecord> {
  public static final String TAG = ShadowDataSourceHelper.class.getSimpleName();

  /**
   * Process-wide instance handed out by getHelper; set back to null when the last user closes it.
   */
  private static ShadowDataSourceHelper helper;
  /**
   * Number of getHelper calls not yet matched by a close call.
   */
  private static AtomicInteger usageCounter = new AtomicInteger(0);

  private Dao<ShadowDataSourceRecord, Integer> shadowDataSourceDao;

  public ShadowDataSourceHelper(Context context) {
    // Database file "ShadowDataSource" at schema version 4; a stored version below this makes the
    // open helper call onUpgrade.
    super(context, "ShadowDataSource", null, 4);
  }

  @Override
  public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
    try {
      TableUtils.createTable(connectionSource, ShadowDataSourceRecord.class);
    } catch (SQLException e) {
      // The failure is only logged, so the helper still opens even if the table was not created.
      Log.e(TAG, e.getMessage(), e);
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    try {
      // Only the step from 3 straight to 4 keeps rows; any other pair, for example 2 to 4, drops
      // the table and recreates it empty.
      if ((oldVersion == 3) && (newVersion == 4)) {
        migrateFrom3To4(database, connectionSource);
      } else {
        TableUtils.dropTable(connectionSource, ShadowDataSourceRecord.class, true);
        onCreate(database, connectionSource);
      }
    } catch (SQLException e) {
      Log.e(TAG, e.getMessage(), e);
    }
  }

  private void migrateFrom3To4(SQLiteDatabase database, ConnectionSource connectionSource) {
    Log.d(TAG, "Start ShadowData migrations from 3 to 4");
    String tmpTableName = "ShadowDataOld";

    // Rename, recreate, copy and drop run in one transaction: if any statement throws, the catch
    // skips setTransactionSuccessful and endTransaction rolls every step back, leaving the version
    // 3 table as it was.
    database.beginTransaction();
    try {
      database.execSQL("ALTER TABLE ShadowData RENAME TO " + tmpTableName);
      // Recreates ShadowData under its original name with the current column layout, which the
      // INSERT below then fills from the renamed copy.
      TableUtils.createTable(connectionSource, ShadowDataSourceRecord.class);
      database.execSQL("INSERT INTO ShadowData (id, norranexPrimaryKey, dataSourceId, norranexUserId, fields, norranexLastUpdate) " +
              "SELECT id, norranexPrimaryKey, dataSourceId, norranexUserId, fields, norranexLastUpdate FROM " + tmpTableName);
      database.execSQL("DROP TABLE " + tmpTableName);
      database.setTransactionSuccessful();
      Log.d(TAG, "Finish ShadowData migrations from 3 to 4");
    } catch (Exception e) {
      Log.e(TAG, e.getMessage(), e);
    } finally {
      database.endTransaction();
    }
  }

  private Dao<ShadowDataSourceRecord, Integer> getShadowDataSourceDao() throws SQLException {
    if (shadowDataSourceDao == null) {
      shadowDataSourceDao = getDao(ShadowDataSourceRecord.class);
    }
    return shadowDataSourceDao;
  }

  private int getMinNorranexPrimaryKey(int dataSourceId) {
    int key = 0;
    try {
      // Casting the text keys to INT makes the minimum numeric: among "10" and "5", text
      // comparison picks "10" but this picks 5. Any exception leaves the result at 0.
      key = (int) getShadowDataSourceDao().queryRawValue("SELECT MIN(CAST(norranexPrimaryKey AS INT )) FROM ShadowData WHERE dataSourceId=" + dataSourceId);
    } catch (Exception e) {
      Log.e(TAG, "getMinNorranexPrimaryKey: ", e);
    }
    return key;
  }

  private void runAtTransation(Callable transation) throws SQLException {
    // Commits if the callable returns and rolls back if it throws, passing the exception on.
    TransactionManager.callInTransaction(getConnectionSource(), transation);
  }

  public String add(final int dataSourceId, final String norranexPrimaryKey, final int userId, final Map<String, String> data) throws SQLException {
    ShadowDataSourceRecord shadowDataSourceRecord = new ShadowDataSourceRecord();
    shadowDataSourceRecord.setDataSourceId(dataSourceId);
    shadowDataSourceRecord.setNorranexUserId(userId);
    shadowDataSourceRecord.setNorranexPrimaryKey(norranexPrimaryKey);
    shadowDataSourceRecord.setNorranexLastUpdate(Calendar.getInstance().getTime());
    shadowDataSourceRecord.setDataMap(data);
    // create returns the number of rows inserted; anything other than 1 is turned into an
    // SQLException. The row id has already been set by the record's key and source setters.
    if (getShadowDataSourceDao().create(shadowDataSourceRecord) != 1) {
      throw new SQLException("Can`t add local record");
    }
    return shadowDataSourceRecord.getNorranexPrimaryKey();
  }

  @Override
  public String add(final int dataSourceId, final int userId, final Map<String, String> data) throws SQLException {
    //All newly generated records get a negative key
    //Let's find the smallest key and decrement it to get a new one

    int minNorranexPrimaryKey = getMinNorranexPrimaryKey(dataSourceId);
    // Example: a smallest key of -103 gives "-104"; if no key is negative, such as a smallest key
    // of 0 or 12, or a failed lookup that returned 0, the new key is "-100".
    return add(dataSourceId, minNorranexPrimaryKey < 0 ? Integer.toString(minNorranexPrimaryKey - 1) : Integer.toString(-100), userId, data);
  }

  @Override
  public DataSourceRecord update(int dataSourceId, int userId, String primaryKey, Map<String, String> data) throws SQLException {
    // selectOne yields null for zero matches or several, and both cases end in the SQLException
    // below.
    ShadowDataSourceRecord recordToUpdate = selectOne(dataSourceId, primaryKey);
    if (recordToUpdate != null) {
      recordToUpdate.setNorranexLastUpdate(Calendar.getInstance().getTime());
      recordToUpdate.setNorranexUserId(userId);
      Map<String, String> dataMap = recordToUpdate.getDataMap();
      // Copies the stored map and lays the new values over it, so keys absent from data keep their
      // old values: stored {a=1, b=2} plus {b=3} becomes {a=1, b=3}.
      Map<String, String> mergedData = new HashMap<String, String>(dataMap);
      mergedData.putAll(data);
      recordToUpdate.setDataMap(mergedData);
      // update returns the number of rows changed; 0 also falls through to the exception.
      if (getShadowDataSourceDao().update(recordToUpdate) == 1) {
        return recordToUpdate;
      }
    }
    throw new SQLException("Can`t update local record");
  }

  @Override
  public void updateOrCreate(final int dataSourceId, final int userId, final String primaryKey, final Map<String, String> data) throws SQLException {
    Callable<Object> callable = new Callable<Object>() {
      @Override
      public Object call() throws Exception {
        // The lookup and the write share one transaction. Unlike update, the stored map is
        // replaced whole rather than merged, and the update row count is not checked.
        ShadowDataSourceRecord record = selectOne(dataSourceId, primaryKey);
        if (record != null) {
          record.setNorranexUserId(userId);
          record.setNorranexLastUpdate(Calendar.getInstance().getTime());
          record.setDataMap(data);
          getShadowDataSourceDao().update(record);
        } else {
          add(dataSourceId, primaryKey, userId, data);
        }
        return null;
      }
    };
    runAtTransation(callable);
  }

  @Override
  public List<DataSourceRecord> select(int dataSourceId) throws SQLException {
    QueryBuilder<ShadowDataSourceRecord, Integer> builder = getShadowDataSourceDao().queryBuilder();
    builder.where().eq("dataSourceId", dataSourceId);
    PreparedQuery<ShadowDataSourceRecord> prepare = builder.prepare();
    ArrayList<DataSourceRecord> result = new ArrayList<DataSourceRecord>();
    // Copies into a list typed by the interface so callers get DataSourceRecord rather than the
    // concrete row class.
    result.addAll(getShadowDataSourceDao().query(prepare));
    return result;
  }

  public ShadowDataSourceRecord selectOne(int dataSourceId, String primaryKey) throws SQLException {
    QueryBuilder<ShadowDataSourceRecord, Integer> builder = getShadowDataSourceDao().queryBuilder();
    builder.where().eq("dataSourceId", dataSourceId).and().eq("norranexPrimaryKey", primaryKey);
    PreparedQuery<ShadowDataSourceRecord> prepare = builder.prepare();
    List<ShadowDataSourceRecord> selectResult = getShadowDataSourceDao().query(prepare);
    // Returns null both when nothing matches and when more than one row does.
    return selectResult.size() == 1 ? selectResult.get(0) : null;
  }

  @Override
  public void remove(int dataSourceId, String key) throws SQLException {
    DeleteBuilder<ShadowDataSourceRecord, Integer> builder = getShadowDataSourceDao().deleteBuilder();
    // Deletes only the row whose source id and key both match; a key that matches nothing deletes
    // nothing and raises no error.
    builder.where().eq("dataSourceId", dataSourceId).and().eq("norranexPrimaryKey", key);
    PreparedDelete<ShadowDataSourceRecord> prepare = builder.prepare();
    getShadowDataSourceDao().delete(prepare);
  }

  @Override
  public void remove(int dataSourceId, List<String> keys) throws SQLException {
    DeleteBuilder<ShadowDataSourceRecord, Integer> builder = getShadowDataSourceDao().deleteBuilder();
    // An empty key list deletes nothing.
    if (!keys.isEmpty()) {
      Where<ShadowDataSourceRecord, Integer> whereClauses = builder.where();
      for (String key : keys) {
        whereClauses.eq("norranexPrimaryKey", key);
      }
      // Each eq call pushed a separate clause; or(n) folds the last n into one, which is then
      // and-ed with the source clause: keys ["-100", "-101"] and source 7 give (key="-100" OR
      // key="-101") AND dataSourceId=7.
      whereClauses.or(keys.size());
      whereClauses.eq("dataSourceId", dataSourceId);
      whereClauses.and(2);
      builder.setWhere(whereClauses);
      PreparedDelete<ShadowDataSourceRecord> prepare = builder.prepare();
      getShadowDataSourceDao().delete(prepare);
    }
  }

  @Override
  public void clearAll() throws SQLException {
    // Empties the table for every data source at once; the table itself remains.
    TableUtils.clearTable(connectionSource, ShadowDataSourceRecord.class);
  }

  /**
   * Synchronized so concurrent first calls share one instance. The application context is kept
   * rather than the caller's. Each call must later be paired with close().
   */
  public static synchronized ShadowDataSourceHelper getHelper(Context context) {
    if (helper == null) {
      helper = new ShadowDataSourceHelper(context.getApplicationContext());
    }
    usageCounter.incrementAndGet();
    return helper;
  }

  @Override
  public ConnectionSource getLocalConnectionSource() {
    return helper.getConnectionSource();
  }

  @Override
  public void close() {
    // Only the close that brings the count to 0 closes the database and clears the shared
    // instance, so the next getHelper builds a fresh one.
    if (usageCounter.decrementAndGet() == 0) {
      super.close();
      helper = null;
    }
  }
}
