/*
 * Maps each CacheItem to one row, read back by column name. The key is unique, the value is text
 * and the update time is stored as an integer.
 */
package com.solsabex.framework.datasource.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.solsabex.framework.database.BaseDao;
import com.solsabex.framework.database.BaseItem;

/**
 * Key-value table of cached data: one row per key with its value and the time it was stored.
 * The table is emptied with the other caches when the user changes.
 */
public class DataCacheDao extends BaseDao<DataCacheDao.CacheItem> {

    public DataCacheDao(SQLiteOpenHelper open) {
        this("DATA_CACHE_TABLE", open);
    }

    /**
     * For key-value tables of the same layout under another name.
     */
    protected DataCacheDao(String tableName, SQLiteOpenHelper open) {
        super(tableName, open);
    }

    @Override
    public CacheItem readFromCursor(Cursor cursor) {
        CacheItem item = new CacheItem();
        item.key = readValue(cursor, Fields.KEY, String.class);
        item.value = readValue(cursor, Fields.VALUE, String.class);
        Long time = readValue(cursor, Fields.UPDATE_TIME, Long.class);
        // A NULL or missing UPDATE_TIME column reads as 0 instead of failing to unbox.
        item.updateTime = time == null ? 0 : time;
        return item;
    }

    @Override
    public ContentValues toContentValues(CacheItem item) {
        ContentValues cv = new ContentValues();
        cv.put(Fields.KEY, item.key);
        cv.put(Fields.VALUE, item.value);
        cv.put(Fields.UPDATE_TIME, item.updateTime);
        return cv;
    }

    @Override
    public String getCreateSql() {
        // UNIQUE on the key makes a second insert with an existing key fail, so insert returns -1
        // and changing a value must go through update. IF NOT EXISTS lets this run against a file
        // that already has the table.
        return "CREATE TABLE IF NOT EXISTS " + getTableName() + "(" +
                "_id INTEGER PRIMARY KEY," +
                Fields.KEY + " VARCHAR UNIQUE," +
                Fields.VALUE + " TEXT," +
                Fields.UPDATE_TIME + " INTEGER)";
    }

    public static class CacheItem extends BaseItem {
        public String key;
        public String value;
        public long updateTime;
    }

    public static class Fields {
        /**
         * Column names shared by readFromCursor, toContentValues and getCreateSql, so renaming one
         * here renames it everywhere.
         */
        public static final String KEY = "CACHE_KEY";
        public static final String VALUE = "CACHE_VALUE";
        public static final String UPDATE_TIME = "UPDATE_TIME";
    }
}
