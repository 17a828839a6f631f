/*
 * Caches query responses in an LRU map keyed by SelectDataQuery, with a synchronized set mirroring
 * the keys so that entries can be dropped by data source id.
 */
package com.solrafen.norranex.database;

import android.support.v4.util.LruCache;

import com.solrafen.norranex.database.query.SelectDataQuery;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class RemoteDataSourceQueriesCache<T> {

    /**
     * There is no sizeOf override, so each entry counts as one and up to 1048576 responses are
     * kept.
     */
    LruCache<SelectDataQuery, T> responseCache = new LruCache<SelectDataQuery, T>(1024 * 1024) {
        @Override
        protected void entryRemoved(boolean evicted, SelectDataQuery key, T oldValue, T newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);

            // When an entry is evicted for space, no new value is given, so the key leaves the
            // mirror set. Replacing a value through put keeps it.
            if (evicted && newValue == null) {
                cachedQueries.remove(key);
            }
        }
    };

    Set<SelectDataQuery> cachedQueries = Collections.synchronizedSet(new HashSet<SelectDataQuery>());


    public void put(SelectDataQuery query, T value) {
        // The new instance built from the argument, not the caller's object, becomes the key in
        // both structures.
        SelectDataQuery queryCopy = new SelectDataQuery(query);
        responseCache.put(queryCopy, value);
        cachedQueries.add(queryCopy);
    }

    public T get(SelectDataQuery query) {
        return responseCache.get(query);
    }

    public void remove(SelectDataQuery query) {
        responseCache.remove(query);
        cachedQueries.remove(query);
    }

    public void removeByDataSourceId(int dataSourceId) {
        // LruCache cannot be searched by field, so the mirrored keys are scanned instead.
        Iterator<SelectDataQuery> iterator = cachedQueries.iterator();
        while (iterator.hasNext()) {
            SelectDataQuery query = iterator.next();
            if (query.getDataSourceId() == dataSourceId) {
                responseCache.remove(query);
                iterator.remove();
            }
        }
    }

    public void clear() {
        responseCache.evictAll();
        cachedQueries.clear();
    }

}
