/*
 * Stores user action strings in a separate SQLite database named "UserActions", one row per
 * action. Callers get a shared instance from getHelper and must balance each call with close. The
 * database is closed and the instance dropped only when that count returns to zero. addAll appends
 * rows, selectAll reads them back and clear empties the table.
 */
package com.solrafen.norranex.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public class UserActionsTableHelper extends OrmLiteSqliteOpenHelper {
  private static final String TAG = UserActionsTableHelper.class.getSimpleName();
  private static UserActionsTableHelper helper;
  private static AtomicInteger usageCounter = new AtomicInteger();

  private Dao<UserActionsRecord, Integer> dao;

  public UserActionsTableHelper(Context context) {
    // Schema version 1; raising this number makes onUpgrade run.
    super(context, "UserActions", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
    try {
      TableUtils.createTable(connectionSource, UserActionsRecord.class);
    } catch (SQLException e) {
      Log.e(TAG, e.getMessage(), e);
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    try {
      // Any version change drops the table, discarding the stored actions, and recreates it empty.
      TableUtils.dropTable(connectionSource, UserActionsRecord.class, true);
      onCreate(database, connectionSource);
    } catch (SQLException e) {
      Log.e(TAG, e.getMessage(), e);
    }
  }

  /**
   * An empty body accepts a downgrade and keeps the data, where SQLiteOpenHelper's default would
   * throw.
   */
  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

  }

  public static UserActionsTableHelper getHelper(Context context) {
    if (helper == null) {
      synchronized (FormSubmitTaskHelper.class) {
        // Checked again inside the lock so that two threads racing on first use build only one
        // helper.
        if (helper == null) {
          helper = new UserActionsTableHelper(context.getApplicationContext());
        }
      }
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

  public void clear() throws SQLException {
    TableUtils.clearTable(connectionSource, UserActionsRecord.class);
  }

  public void addAll(final List<String> userActions) throws Exception {
    Dao<UserActionsRecord, Integer> dao = getDao();

    // callBatchTasks hands all the inserts to ORMLite as one batch; each record gets a generated
    // id, and rows are added in list order.
    dao.callBatchTasks(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        for (String action : userActions) {
          UserActionsRecord record = new UserActionsRecord();
          record.setUserAction(action);
          dao.create(record);
        }

        return null;
      }
    });
  }

  public List<UserActionsRecord> selectAll() throws SQLException {
    return getDao().queryForAll();
  }

  private Dao<UserActionsRecord, Integer> getDao() throws SQLException {
    if (dao == null) {
      dao = getDao(UserActionsRecord.class);
    }

    return dao;
  }
}
