/*
 * Names the table for service-cached values; storage and lookups come from DataCacheDao, which
 * receives the table name and the database helper.
 */
package com.cyvorio.base.service.cache.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.solsabex.framework.datasource.cache.DataCacheDao;

/**
 * Key-value table of values cached by the app's services, laid out like {@link DataCacheDao}.
 */
public class ServiceCacheDao extends DataCacheDao {

    public ServiceCacheDao(SQLiteOpenHelper open) {
        super("SERVICE_CACHE_TABLE", open);
    }
}
