/*
 * Lazily created process-wide singleton holding the one BaseDatabaseHelper; getDao forwards to
 * that helper's registry.
 */
package com.solsabex.framework.database;

/**
 * Gives access to the app's one database: the application hands its helper over once with
 * {@link #init(BaseDatabaseHelper)}, after which any table is reached by its dao class. Before
 * that, or for a table that was never registered, getDao returns null.
 */
public class DatabaseManager {

    private static DatabaseManager instance;

    private BaseDatabaseHelper helper;

    private DatabaseManager() {
    }

    /**
     * Synchronized so that two threads calling it for the first time at once cannot create two
     * instances.
     */
    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    public void init(BaseDatabaseHelper helper) {
        // Calling init again replaces the helper, but daos fetched earlier still belong to the old
        // one.
        this.helper = helper;
    }

    public BaseDatabaseHelper getHelper() {
        return helper;
    }

    public <T extends BaseDao> T getDao(Class<T> daoClass) {
        if (helper == null) {
            return null;
        }
        return helper.getDao(daoClass);
    }
}
