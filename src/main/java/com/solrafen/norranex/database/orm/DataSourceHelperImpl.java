/*
 * Declares the per-user record operations that a data source helper must provide: reading, adding,
 * updating, upserting and removing records keyed by user and data source ids, clearing everything,
 * and handing out its local OrmLite connection source. Every data method may throw SQLException.
 */
package com.solrafen.norranex.database.orm;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface DataSourceHelperImpl<T> {

    //read all records for user
    List<T> select(int userId) throws SQLException;

    String add(int userId, int dataSourceId, Map<String, String> formData) throws SQLException;

    T update(int userId, int dsId, String norranex_id, Map<String, String> formData) throws SQLException;

    void updateOrCreate(int userId, int dsId, String norranex_id, Map<String, String> formData) throws SQLException;

    void remove(int userId, String rowIds) throws SQLException;

    void remove(int userId, List<String> refIds) throws SQLException;

    void clearAll() throws SQLException;

    ConnectionSource getLocalConnectionSource();
}
