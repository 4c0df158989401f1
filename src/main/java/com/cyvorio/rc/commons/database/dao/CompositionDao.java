/*
 * Extends the stored-composition table access with a per-user query that maps each stored
 * Composition row into a CompositionRecord, so list screens can show local and server compositions
 * as one type.
 */
package com.cyvorio.rc.commons.database.dao;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvorio.rc.commons.database.bean.CompositionRecord;
import com.cyvorio.rc.commons.database.model.Composition;
import com.cyvorio.rc.commons.database.table.HomeCompositionDao;

import java.util.ArrayList;
import java.util.List;

/**
 * The locally stored compositions (the table of {@link HomeCompositionDao}) read as list rows:
 * the compositions of one user.
 */
public class CompositionDao extends HomeCompositionDao {

    public CompositionDao(SQLiteOpenHelper open) {
        super(open);
    }

    /**
     * Newest first; null when no database is available.
     */
    public List<CompositionRecord> queryByUser(String userId) {
        List<Composition> compositions = queryByUserId(userId);
        // A null from queryByUserId is passed on as null, while an empty result gives an empty
        // list, so callers must tell the two apart.
        if (compositions == null) {
            return null;
        }
        List<CompositionRecord> records = new ArrayList<CompositionRecord>();
        for (Composition composition : compositions) {
            CompositionRecord record = new CompositionRecord();
            record.id = composition.compositionId;
            record.compositionId = composition.compositionId;
            // The user id column is read into Composition.note.
            record.userId = composition.note;
            record.title = composition.title;
            record.content = composition.content;
            record.addTime = composition.addTime;
            record.updateTime = composition.updateTime;
            // As with server items, the add time also fills createTime; tags and excerpt stay
            // empty for local rows.
            record.createTime = composition.addTime;
            records.add(record);
        }
        return records;
    }
}
