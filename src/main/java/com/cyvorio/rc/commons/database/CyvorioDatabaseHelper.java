/*
 * Registers the app's SQLite tables with the framework base helper, which opens "cyvorio.db" at
 * schema version 3. initTables maps each DAO class to an instance bound to the helper passed in.
 * Only the composition table overrides its upgrade step, so that it is created during upgrades.
 */
package com.cyvorio.rc.commons.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.solsabex.framework.database.BaseDatabaseHelper;
import com.solsabex.framework.datasource.cache.DataCacheDao;
import com.solsabex.framework.storage.table.StorageDao;
import com.solsabex.framework.utils.BaseApp;
import com.cyvorio.base.service.cache.table.ServiceCacheDao;
import com.cyvorio.rc.commons.database.table.HomeCompositionDao;
import com.cyvorio.rc.commons.database.table.HomeUserDao;

public class CyvorioDatabaseHelper extends BaseDatabaseHelper {

    /**
     * The context argument is not used; the application context from BaseApp is passed to the base
     * class instead.
     */
    public CyvorioDatabaseHelper(Context context) {
        super(BaseApp.getAppContext(), "cyvorio.db", 3, 1);
    }

	@Override
	public void initTables(BaseDatabaseHelper db) {
		addTable(HomeUserDao.class, new HomeUserDao(db));
        addTable(ServiceCacheDao.class,new ServiceCacheDao(db));
        addTable(DataCacheDao.class,new DataCacheDao(db));
        addTable(StorageDao.class,new StorageDao(db));
        addTable(HomeCompositionDao.class, new HomeCompositionDao(db){
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// Checks only the target version, so the create statement runs on every upgrade to
				// version 3 or above, whatever oldVersion is.
				if(newVersion>=3){
					db.execSQL(getCreateSql());
				}
            }
        });
	}
}
