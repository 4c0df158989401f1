/*
 * Generic table access over an SQLiteOpenHelper. Each write or query first asks getDatabase for
 * the writable database and returns -1, 0 or null when it cannot be opened. It then converts items
 * with the subclass's toContentValues or readFromCursor. The query methods own their Cursor,
 * always close it in finally, and log and swallow any exception raised while reading. Subclasses
 * call readValue inside readFromCursor to get typed, nullable column values.
 */
package com.solsabex.framework.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.solsabex.framework.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for one table of a {@link BaseDatabaseHelper}: the subclass maps rows to items
 * (readFromCursor / toContentValues) and gives the CREATE statement; this class runs the insert,
 * update, delete and query calls against the helper's writable database.
 */
public abstract class BaseDao<T> {

    /**
     * Used as it stands in every statement, including the ALTER TABLE that addColumn builds.
     */
    private final String tableName;
    private final SQLiteOpenHelper openHelper;

    public BaseDao(String tableName, SQLiteOpenHelper openHelper) {
        this.tableName = tableName;
        this.openHelper = openHelper;
    }

    /**
     * Called with the cursor already on a row; it must read only that row and not move the cursor,
     * because the query loops advance it.
     */
    public abstract T readFromCursor(Cursor cursor);

    public abstract ContentValues toContentValues(T item);

    /**
     * The statement that creates the table; the helper runs it when the database file is created.
     */
    public abstract String getCreateSql();

    /**
     * Called by the helper when the database is upgraded. The table keeps its rows; a subclass adds
     * the columns or tables that the new version needs.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    protected void addColumn(SQLiteDatabase db, String column, String type) {
        // For example, addColumn(db, "NOTE", "TEXT") on table T runs ALTER TABLE T ADD COLUMN NOTE
        // TEXT; call it from onUpgrade with the db passed there.
        db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + column + " " + type);
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * The writable database, or null when it cannot be opened.
     */
    public SQLiteDatabase getDatabase() {
        try {
            // getWritableDatabase may create or upgrade the file on this call, which runs the
            // helper's onCreate or onUpgrade first.
            return openHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            LogUtils.e(tableName, e);
            return null;
        }
    }

    /**
     * Returns the new row id, or -1 when nothing was written.
     */
    public long insert(T item) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return -1;
        }
        // SQLiteDatabase.insert itself returns -1 when the insert fails, so callers see the same
        // value for both kinds of failure.
        return db.insert(tableName, null, toContentValues(item));
    }

    /**
     * Returns the number of rows changed.
     */
    public int update(T item, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return 0;
        }
        return db.update(tableName, toContentValues(item), whereClause, whereArgs);
    }

    /**
     * A null where clause deletes every row. Returns the number of rows deleted.
     */
    public int delete(String whereClause, String[] whereArgs) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return 0;
        }
        return db.delete(tableName, whereClause, whereArgs);
    }

    /**
     * All rows in table order; null when no database is available.
     */
    public List<T> queryAll() {
        // An empty table gives an empty list; null means only that no database could be opened.
        return query(null, null, null);
    }

    /**
     * The first row matching the where clause in the given order, or null when none matches.
     */
    public T queryOne(String whereClause, String[] whereArgs, String orderBy) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            // The limit "1" stops SQLite after the first row, so only that row is read even when
            // many match.
            cursor = db.query(tableName, null, whereClause, whereArgs, null, null, orderBy, "1");
            if (cursor.moveToFirst()) {
                return readFromCursor(cursor);
            }
        } catch (Exception e) {
            LogUtils.e(tableName, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached both when no row matches and when reading failed; the two cases are not told
        // apart.
        return null;
    }

    private List<T> query(String whereClause, String[] whereArgs, String orderBy) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return null;
        }
        List<T> items = new ArrayList<T>();
        Cursor cursor = null;
        try {
            // A null column list selects every column, so readFromCursor can look columns up by
            // name.
            cursor = db.query(tableName, null, whereClause, whereArgs, null, null, orderBy);
            while (cursor.moveToNext()) {
                items.add(readFromCursor(cursor));
            }
        } catch (Exception e) {
            // Items read before the failure stay in the list, so the caller may receive a partial
            // result.
            LogUtils.e(tableName, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Reads one column of the current row as the given type (String, Long, Integer, Short, Double,
     * Float, Boolean or byte[]). Returns null when the table has no such column or the value is
     * NULL.
     */
    @SuppressWarnings("unchecked")
    protected <V> V readValue(Cursor cursor, String column, Class<V> type) {
        int index = cursor.getColumnIndex(column);
        // getColumnIndex gives -1 for an unknown column; both that and an SQL NULL yield null, so
        // the caller chooses the default.
        if (index < 0 || cursor.isNull(index)) {
            return null;
        }
        Object value;
        if (type == String.class) {
            value = cursor.getString(index);
        } else if (type == Long.class) {
            value = cursor.getLong(index);
        } else if (type == Integer.class) {
            value = cursor.getInt(index);
        } else if (type == Short.class) {
            value = cursor.getShort(index);
        } else if (type == Double.class) {
            value = cursor.getDouble(index);
        } else if (type == Float.class) {
            value = cursor.getFloat(index);
        } else if (type == Boolean.class) {
            // Booleans are stored as integers: 0 reads as false, and any other value, e.g. 1 or
            // -1, reads as true.
            value = cursor.getInt(index) != 0;
        } else if (type == byte[].class) {
            value = cursor.getBlob(index);
        } else {
            throw new IllegalArgumentException("Unsupported column type " + type);
        }
        // Each branch stores a boxed value of the class the caller asked for, so the unchecked
        // cast matches it.
        return (V) value;
    }
}
