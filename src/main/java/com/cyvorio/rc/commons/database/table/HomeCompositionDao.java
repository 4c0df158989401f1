/*
 * Stores compositions in the HOME_COMPOSITION_TABLE SQLite table on top of BaseDao, which supplies
 * insert, update, delete, queryOne and the database handle. readFromCursor and toContentValues
 * convert between a row and a Composition. Their column lists match, so a row written by one reads
 * back through the other. The query and delete methods select rows by user id or composition id.
 * saveComposition does a find followed by an insert or update, so the composition id is treated as
 * the row's identity.
 */
package com.cyvorio.rc.commons.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solsabex.framework.database.BaseDao;
import com.solsabex.framework.log.LogUtils;
import com.cyvorio.rc.commons.database.model.Composition;

import java.util.ArrayList;
import java.util.List;

public class HomeCompositionDao extends BaseDao<Composition> {
	public HomeCompositionDao(SQLiteOpenHelper open) {
		super("HOME_COMPOSITION_TABLE", open);
	}

	/**
	 * Reads the USER_ID column into the note field, the same field toContentValues writes back to
	 * USER_ID.
	 */
	@Override
	public Composition readFromCursor(Cursor cursor) {
		Composition item = new Composition();
		item.setId(readValue(cursor, "_id", Long.class));
		item.note = readValue(cursor, Fields.USER_ID, String.class);
		item.compositionId = readValue(cursor, Fields.COMPOSITION_ID, String.class);
		item.title = readValue(cursor, Fields.TITLE, String.class);
		item.content = readValue(cursor, Fields.CONTENT, String.class);
        item.addTime = readValue(cursor, Fields.ADD_TIME, Long.class);
        item.updateTime = readValue(cursor, Fields.UPDATE_TIME, Long.class);
		return item;
	}

	@Override
	public ContentValues toContentValues(Composition item) {
		ContentValues cv = new ContentValues();
		cv.put(Fields.USER_ID, item.note);
        cv.put(Fields.COMPOSITION_ID, item.compositionId);
		cv.put(Fields.TITLE, item.title);
        cv.put(Fields.CONTENT, item.content);
        cv.put(Fields.ADD_TIME, item.addTime);
        cv.put(Fields.UPDATE_TIME, item.updateTime);
		return cv;
	}

	/**
	 * Returns the user's compositions with the newest ADD_TIME first, an empty list when none
	 * match, and null when no database is available.
	 */
	public List<Composition> queryByUserId(String userId) {
		List<Composition> games = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getDatabase();
			if (db == null)
				return null;
			String query = "select * from HOME_COMPOSITION_TABLE where "+Fields.USER_ID+" = ? order by "+Fields.ADD_TIME+" desc;";
			games = new ArrayList<Composition>();
			cursor = db.rawQuery(query,new String[]{userId});

			while (cursor.moveToNext()) {
				Composition game = readFromCursor(cursor);
				games.add(game);
			}
		} catch (Exception e) {
			LogUtils.e(getTableName(), e);
		} finally {
			// The cursor is closed on every path, including after an exception, so it is never
			// left open.
			if (cursor != null) {
				cursor.close();
			}
		}
		return games;
	}

	/**
	 * Orders by ADD_TIME ascending, so with duplicate composition ids the ordering favours the
	 * oldest row.
	 */
	public Composition findByCompositionId(String compositionId) {
		return queryOne(Fields.COMPOSITION_ID + "=?",
                new String[]{compositionId},
				Fields.ADD_TIME + " asc");
	}

    public void deleteByCompositionId(String compositionId) {
        delete(Fields.COMPOSITION_ID+" = ? ",new String[]{compositionId});
    }

    /**
     * Issues one delete per id rather than one statement. An empty list deletes nothing.
     */
    public void deleteByCompositionIds(List<String> ids) {
        for (String compositionId : ids) {
            deleteByCompositionId(compositionId);
        }
    }

    public void deleteByUserId(String userId) {
        delete(Fields.USER_ID+" = ? ",new String[]{userId});
    }

    /**
     * Acts as an upsert: it inserts when no row has this composition id. Otherwise the update
     * rewrites every row carrying that id.
     */
    public void saveComposition(Composition composition) {
        Composition result = findByCompositionId(composition.compositionId);
        if (result == null) {
            insert(composition);
        } else {
            update(composition, Fields.COMPOSITION_ID + " = ? ",new String[]{composition.compositionId});
        }
    }

	@Override
	public String getCreateSql() {
		return "CREATE TABLE IF NOT EXISTS HOME_COMPOSITION_TABLE(" +
				"_id INTEGER PRIMARY KEY" + "," +
                Fields.COMPOSITION_ID + " INTEGER" + "," +
                Fields.USER_ID + " VARCHAR" + "," +
				Fields.TITLE + " VARCHAR" + "," +
                Fields.CONTENT + " VARCHAR" + "," +
                Fields.ADD_TIME + " INTEGER NOT NULL"+ "," +
                Fields.UPDATE_TIME + " INTEGER NOT NULL"+ ")";
	}

	public class Fields {
		public static final String USER_ID = "USER_ID";
        public static final String COMPOSITION_ID = "COMPOSITION_ID";
		public static final String TITLE = "TITLE";
		public static final String CONTENT = "CONTENT";
        public static final String ADD_TIME = "ADD_TIME";
        public static final String UPDATE_TIME = "UPDATE_TIME";
	}
}
