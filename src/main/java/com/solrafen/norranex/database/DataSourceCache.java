package com.solrafen.norranex.database;

import com.solrafen.norranex.database.query.DataSourceSelectResult;

/**
 * Memory cache of remote select results, by query.
 */
class DataSourceCache extends RemoteDataSourceQueriesCache<DataSourceSelectResult> {
}
