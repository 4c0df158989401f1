/*
 * Reuses DataCacheDao's table handling under the table name STORAGE_TABLE on the given database
 * helper.
 */
package com.solsabex.framework.storage.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.solsabex.framework.datasource.cache.DataCacheDao;

/**
 * Key-value table of the framework's stored values, laid out like {@link DataCacheDao}.
 */
public class StorageDao extends DataCacheDao {

    public StorageDao(SQLiteOpenHelper open) {
        super("STORAGE_TABLE", open);
    }
}
