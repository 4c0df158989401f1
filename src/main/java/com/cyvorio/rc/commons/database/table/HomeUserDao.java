/*
 * Persists user profiles in HOME_USER_TABLE through BaseDao. readFromCursor and toContentValues
 * map every column in Fields both ways. onUpgrade adds the profile columns to databases created
 * before schema version 2, and readFromCursor depends on those columns existing. updateCurrentUser
 * keeps the in-memory login record, the stored row and content observers in step. It copies the
 * fields, writes the row, then sends a change notification.
 */
package com.cyvorio.rc.commons.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.solsabex.framework.database.BaseDao;
import com.solsabex.framework.utils.BaseApp;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.commons.database.model.UserItem;

/**
 * 用户表
 */
public class HomeUserDao  extends BaseDao<UserItem> {

    public HomeUserDao(SQLiteOpenHelper open) {
        super("HOME_USER_TABLE", open);
    }

    /**
     * Runs the base upgrade first and then adds the version-2 columns. A database upgraded from
     * version 1 to 3 still gets them, because only oldVersion is tested.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);

        if (oldVersion < 2) {
            addColumn(db, Fields.SCHOOL_NAME, "varchar");
            addColumn(db, Fields.BIRTHDAY, "varchar");
            addColumn(db, Fields.GRADE, "integer");
            addColumn(db, Fields.SEX, "integer");
            addColumn(db, Fields.MATH_JIAOCAI, "varchar");
            addColumn(db, Fields.CH_JIAOCAI, "varchar");
            addColumn(db, Fields.EN_JIAOCAI, "varchar");
            addColumn(db, Fields.MATH_JIAOCAI_ID, "integer");
            addColumn(db, Fields.CH_JIAOCAI_ID, "integer");
            addColumn(db, Fields.EN_JIAOCAI_ID, "integer");
            addColumn(db, Fields.IDENTITY, "integer");
            addColumn(db, Fields.CITYID, "integer");

        }

    }

    /**
     * getColumnIndexOrThrow throws if any listed column is absent, so a table missing the
     * version-2 columns cannot be read here.
     */
    @Override
    public UserItem readFromCursor(Cursor cursor) {
        UserItem item = new UserItem();
        item.userId = cursor.getString(cursor.getColumnIndexOrThrow(Fields.USER_ID));
        item.userName = cursor.getString(cursor.getColumnIndexOrThrow(Fields.USER_NAME));
        item.token = cursor.getString(cursor.getColumnIndexOrThrow(Fields.TOKEN));
        item.phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow(Fields.PHONE_NUM));
        item.role = cursor.getInt(cursor.getColumnIndexOrThrow(Fields.ROLE));
        item.headPhoto = cursor.getString(cursor.getColumnIndexOrThrow(Fields.HEAD_PHOTO));
        item.schoolName = cursor.getString(cursor.getColumnIndexOrThrow(Fields.SCHOOL_NAME));
        item.birthday = cursor.getString(cursor.getColumnIndexOrThrow(Fields.BIRTHDAY));
        item.grade = cursor.getInt(cursor.getColumnIndexOrThrow(Fields.GRADE));
        item.sex = cursor.getInt(cursor.getColumnIndexOrThrow(Fields.SEX));
        item.mathJiaoCai = cursor.getString(cursor.getColumnIndexOrThrow(Fields.MATH_JIAOCAI));
        item.englishJiaoCai = cursor.getString(cursor.getColumnIndexOrThrow(Fields.EN_JIAOCAI));
        item.chineseJiaoCai = cursor.getString(cursor.getColumnIndexOrThrow(Fields.CH_JIAOCAI));
        item.mathJiaoCaiId = cursor.getLong(cursor.getColumnIndexOrThrow(Fields.MATH_JIAOCAI_ID));
        item.englishJiaoCaiId = cursor.getLong(cursor.getColumnIndexOrThrow(Fields.EN_JIAOCAI_ID));
        item.chineseJiaoCaiId = cursor.getLong(cursor.getColumnIndexOrThrow(Fields.CH_JIAOCAI_ID));
        item.identity = cursor.getInt(cursor.getColumnIndexOrThrow(Fields.IDENTITY));
        item.cityId = cursor.getInt(cursor.getColumnIndexOrThrow(Fields.CITYID));
        return item;
    }

    /**
     * Writes every column, so an update through these values overwrites all stored fields, not
     * just changed ones.
     */
    @Override
    public ContentValues toContentValues(UserItem item) {
        ContentValues cv = new ContentValues();
        cv.put(Fields.USER_ID, item.userId);
        cv.put(Fields.USER_NAME, item.userName);
        cv.put(Fields.TOKEN, item.token);
        cv.put(Fields.PHONE_NUM, item.phoneNumber);
        cv.put(Fields.ROLE, item.role);
        cv.put(Fields.HEAD_PHOTO, item.headPhoto);
        cv.put(Fields.SCHOOL_NAME, item.schoolName);
        cv.put(Fields.BIRTHDAY, item.birthday);
        cv.put(Fields.GRADE, item.grade);
        cv.put(Fields.SEX, item.sex);
        cv.put(Fields.MATH_JIAOCAI, item.mathJiaoCai);
        cv.put(Fields.CH_JIAOCAI, item.chineseJiaoCai);
        cv.put(Fields.EN_JIAOCAI, item.englishJiaoCai);
        cv.put(Fields.MATH_JIAOCAI_ID, item.mathJiaoCaiId);
        cv.put(Fields.CH_JIAOCAI_ID, item.chineseJiaoCaiId);
        cv.put(Fields.EN_JIAOCAI_ID, item.englishJiaoCaiId);
        cv.put(Fields.IDENTITY, item.identity);
        cv.put(Fields.CITYID, item.cityId);
        return cv;
    }


    /**
     * Does nothing unless both the given item and the logged-in record exist. It copies each field
     * into the login record so in-memory readers see the change, then updates the rows whose user
     * id matches. Finally it notifies observers of the URI built from the table name.
     */
    public void updateCurrentUser(UserItem item){
        UserItem userInfo = LoginHelper.getLoginInfo();
        if (item !=null && userInfo != null) {
            userInfo.userId = item.userId;
            userInfo.userName = item.userName;
            userInfo.token = item.token;
            userInfo.phoneNumber = item.phoneNumber;
            userInfo.role = item.role;
            userInfo.headPhoto = item.headPhoto;
            userInfo.schoolName = item.schoolName;
            userInfo.birthday = item.birthday;
            userInfo.grade = item.grade;
            userInfo.sex = item.sex;
            userInfo.mathJiaoCai = item.mathJiaoCai;
            userInfo.chineseJiaoCai = item.chineseJiaoCai;
            userInfo.englishJiaoCai = item.englishJiaoCai;
            userInfo.mathJiaoCaiId = item.mathJiaoCaiId;
            userInfo.chineseJiaoCaiId = item.chineseJiaoCaiId;
            userInfo.englishJiaoCaiId = item.englishJiaoCaiId;
            userInfo.identity = item.identity;
            userInfo.cityId = item.cityId;
            update(item, Fields.USER_ID + " = ? ",new String[]{item.userId});
            BaseApp.getAppContext().getContentResolver().notifyChange(buildNotifyUri(getTableName()), null);
        }
    }

    /**
     * The authority is the fixed prefix followed by "update_" and the id, and the path is the id
     * again. For example, id 42 produces authority suffix update_42 and path /42.
     */
    public static Uri buildNotifyUri(String userId) {
        return Uri.parse("content://com.cyvorio.wb.provider.providers.update_" + userId +"/"+userId);
    }
    @Override
    public String getCreateSql() {
        return "CREATE TABLE IF NOT EXISTS HOME_USER_TABLE(" +
                "_id integer primary key " + "," +
                Fields.USER_ID + " varchar" + "," +
                Fields.USER_NAME + " varchar" + "," +
                Fields.TOKEN + " varchar" + "," +
                Fields.PHONE_NUM + " varchar" + "," +
                Fields.ROLE + " integer" + "," +
                Fields.HEAD_PHOTO + " varchar" + "," +
                Fields.SCHOOL_NAME + " varchar" + "," +
                Fields.BIRTHDAY + " varchar" + "," +
                Fields.GRADE + " integer" + "," +
                Fields.SEX + " integer" + "," +
                Fields.MATH_JIAOCAI + " varchar" + "," +
                Fields.CH_JIAOCAI + " varchar" + "," +
                Fields.EN_JIAOCAI + " varchar" + "," +
                Fields.MATH_JIAOCAI_ID + " integer" + "," +
                Fields.CH_JIAOCAI_ID + " integer" + "," +
                Fields.EN_JIAOCAI_ID + " integer" + "," +
                Fields.IDENTITY + " integer" + "," +
                Fields.CITYID + " integer" + ")";
    }

    /**
     * Column names drop the underscores of the constant names; for example, USER_ID is stored as
     * USERID.
     */
    public class Fields {
        public static final String USER_ID = "USERID";
        public static final String USER_NAME = "USERNAME";
        public static final String TOKEN = "TOKEN";
        public static final String PHONE_NUM = "PHONENUM";
        public static final String ROLE = "ROLE";
        public static final String HEAD_PHOTO = "HEADPHOTO";
        public static final String SCHOOL_NAME = "SCHOOLNAME";
        public static final String BIRTHDAY = "BIRTHDAY";
        public static final String GRADE = "GRADE";
        public static final String SEX = "SEX";
        public static final String MATH_JIAOCAI = "MATHJIAOCAI";
        public static final String CH_JIAOCAI = "CHINESEJIAOCAI";
        public static final String EN_JIAOCAI = "ENGLISHJIAOCAI";
        public static final String MATH_JIAOCAI_ID = "MATHJIAOCAIID";
        public static final String CH_JIAOCAI_ID = "CHINESEJIAOCAIID";
        public static final String EN_JIAOCAI_ID = "ENGLISHJIAOCAIID";
        public static final String IDENTITY = "IDENTITY";
        public static final String CITYID = "CITYID";
    }
}
