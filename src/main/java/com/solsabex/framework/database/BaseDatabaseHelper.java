/*
 * SQLiteOpenHelper that keeps a registry of daos keyed by dao class and uses it to drive schema
 * changes. onCreate runs every registered CREATE statement. onUpgrade either drops and recreates
 * all tables or lets each dao upgrade its own. initTables runs from the constructor, so the
 * registry is full before any database is opened.
 */
package com.solsabex.framework.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Hashtable;

/**
 * The app's SQLite database: an open helper that holds one {@link BaseDao} per table, keyed by
 * the dao's class. The subclass registers its tables in {@link #initTables(BaseDatabaseHelper)};
 * on create every table's CREATE statement runs, on upgrade every dao upgrades its own table.
 * A database older than the minimum supported version is not upgraded but emptied: its tables
 * are dropped and created anew.
 */
public abstract class BaseDatabaseHelper extends SQLiteOpenHelper {

    private final Hashtable<Class, BaseDao> daos = new Hashtable<Class, BaseDao>();
    private final int minimumSupportedVersion;

    public BaseDatabaseHelper(Context context, String name, int version, int minimumSupportedVersion) {
        super(context, name, null, version);
        this.minimumSupportedVersion = minimumSupportedVersion;
        // This runs before the subclass's field initializers, so initTables must not rely on the
        // subclass's own instance fields.
        initTables(this);
    }

    /**
     * Registers the tables with {@link #addTable(Class, BaseDao)}; db is this helper.
     */
    public abstract void initTables(BaseDatabaseHelper db);

    public void addTable(Class daoClass, BaseDao dao) {
        // Registering the same class again replaces the earlier dao.
        daos.put(daoClass, dao);
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseDao> T getDao(Class<T> daoClass) {
        return (T) daos.get(daoClass);
    }

    public Hashtable<Class, BaseDao> getDaos() {
        return daos;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Hashtable iteration order is unspecified, so the CREATE statements must not depend on
        // one another.
        for (BaseDao dao : daos.values()) {
            db.execSQL(dao.getCreateSql());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // E.g. with a minimum of 3, a file at version 2 loses its rows, while one at version 4
        // keeps them and goes through each dao's onUpgrade.
        if (oldVersion < minimumSupportedVersion) {
            for (BaseDao dao : daos.values()) {
                db.execSQL("DROP TABLE IF EXISTS " + dao.getTableName());
            }
            onCreate(db);
            return;
        }
        for (BaseDao dao : daos.values()) {
            dao.onUpgrade(db, oldVersion, newVersion);
        }
    }
}
