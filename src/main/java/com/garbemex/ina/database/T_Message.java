/*
 * Stores message records in one SQLite table, message_data, inside message.db, through one shared
 * instance from getInstance. Reads skip rows whose invisible flag is set. They build MessageData
 * objects from rows by fixed column position, and the list query returns at most LIST_ITEM_LIMIT
 * rows, newest sent_time first. Writes upsert by _id: inside a transaction each record is looked
 * up by its id, then updated if found or inserted if not. Every access opens the database through
 * the inherited openDB, passing this object as its DBHelperListener so the schema hooks here
 * apply, and calls releaseDB in a finally block.
 */
package com.garbemex.ina.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garbemex.ina.constants.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class T_Message extends T_DataBase implements DBHelperListener {

    /**
     * @enum eDB_COLUMN_NAME
     *
     * DB テーブルのカラム名
     */
    private enum eDB_COLUMN_NAME {
        ID("_id"),
        INVISIBLE("invisible"),
        ALREADY_READ("already_read"),
        PLAY_TYPE("play_type"),
        PLAY_COUNT("play_count"),
        SOUNDS("sounds"),
        TITLE("title"),
        BODY("body"),
        CATEGORY("category"),
        URL("url"),
        SENT_TIME("sent_time");
        private final String name;
        eDB_COLUMN_NAME(String name) { this.name = name; }
        public String getName() { return name; }
    }

    /**
     * These positions are valid only when the cursor's columns come in table order, as with select
     * *; they must follow the column order built in onCreate.
     */
    private enum eDB_COLUMN_INDEX {
        ID(0),
        INVISIBLE(1),
        ALREADY_READ(2),
        PLAY_TYPE(3),
        PLAY_COUNT(4),
        SOUNDS(5),
        TITLE(6),
        BODY(7),
        CATEGORY(8),
        URL(9),
        SENT_TIME(10);
        private final int id;
        eDB_COLUMN_INDEX(int id) { this.id = id; }
        public int getId() { return id; }
    }

    static final String TAG = "T_Message";
    static final String TABLE = "message_data";
    static final String DB_FILE_NAME = "message.db";
    /**
     * If the base class runs onUpgradeDB or onDowngradeDB on a version change, both drop and
     * recreate message_data, so every stored message is lost.
     */
    static final int DB_VERSION = 1;

    private static T_Message instance = null;
    /**
     * Row cap for getMessageDatas: with 80 visible rows, only the 50 with the greatest sent_time
     * are returned; sent_time is TEXT, so that order is a string comparison.
     */
    private static int LIST_ITEM_LIMIT = 50;

    /**
     * @fn getInstance
     *
     * T_Message オブジェクトを取得
     *
     * @return インスタンス
     */
    public static T_Message getInstance() {
        // File name and version are set once, on first creation, before any caller can reach
        // openDB through this instance.
        if (instance == null) {
            instance = new T_Message();
            instance.setDbFileName(DB_FILE_NAME);
            instance.setDbFileVersion(DB_VERSION);
        }
        return instance;
    }

    /**
     * @fn copyDatabase
     *
     * DB ファイルコピー
     *
     * @param context コンテキスト
     */
    public void copyDatabase(Context context) throws IOException {

        // The source is the app's own database file for message.db, and the destination path comes
        // from AppConfig's external-storage helper; FileOutputStream overwrites any file already
        // there.
        File database = context.getDatabasePath(DB_FILE_NAME);
        File dbCopy = new File(AppConfig.CREATE_EXTERNAL_STORAGE_FILE_PATH(context, DB_FILE_NAME));

        InputStream in = new FileInputStream(database);
        try {
            OutputStream out = new FileOutputStream(dbCopy);
            try {
                // Copies in 1 KB chunks until read returns -1 at end of file; the nested finally
                // blocks close the output before the input even when a read or write throws.
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * @fn getUnreadMessageCount
     *
     * 未読メッセージ数の取得
     *
     * @param context コンテキスト
     * @return 件数
     */
    public int getUnreadMessageCount(Context context) {
        int messageCount = 0;

        // Unread means already_read = 0 on a visible row (invisible = 0); both values are
        // literals, so whereArgs stays empty.
        String where = String.format(Locale.JAPAN, "%s = 0 and %s = 0", eDB_COLUMN_NAME.ALREADY_READ.getName(),
                eDB_COLUMN_NAME.INVISIBLE.getName());
        String[] whereArgs = new String[]{};

        try {
            SQLiteDatabase db = super.openDB(context, this);
            String sql = String.format(Locale.JAPAN,
                    "select * from %s where %s;", TABLE, where);
            Cursor cursor = db.rawQuery(sql, whereArgs);

            if (cursor != null) {
                // The count is the cursor's row count for every matching row from select *, so no
                // row is read field by field; a null cursor leaves the count at 0.
                messageCount = cursor.getCount();
                cursor.close();
            }
        } finally {
            super.releaseDB();
        }

        return messageCount;
    }

    /**
     * @fn getMessageDatas
     *
     * メッセージ履歴の取得
     *
     * @param context コンテキスト
     * @param category カテゴリー
     * @return データ
     */
    public List<MessageData> getMessageDatas(Context context, String category) {
        List<MessageData> dataList = new ArrayList();

        // Hidden rows are always excluded. A non-empty category adds an equality test bound
        // through ?, so the category text is passed as an argument, while null or empty lists
        // every category.
        String where = String.format(Locale.JAPAN, "%s = 0", eDB_COLUMN_NAME.INVISIBLE.getName());
        String[] whereArgs = new String[]{};
        if (category != null && category.length() > 0) {
            where = String.format(Locale.JAPAN, "%s and %s = ?", where, eDB_COLUMN_NAME.CATEGORY.getName());
            whereArgs = new String[]{category};
        }

        try {
            SQLiteDatabase db = super.openDB(context, this);
            String sql = String.format(Locale.JAPAN,
                    "select * from %s order by %s desc limit %d;", TABLE, eDB_COLUMN_NAME.SENT_TIME.getName(), LIST_ITEM_LIMIT);
            if (where.length() > 0) {
                sql = String.format(Locale.JAPAN,
                        "select * from %s where %s order by %s desc limit %d;", TABLE, where, eDB_COLUMN_NAME.SENT_TIME.getName(), LIST_ITEM_LIMIT);
            }
            // Example: category "news" gives select * from message_data where invisible = 0 and
            // category = ? order by sent_time desc limit 50; with args ["news"].
            Cursor cursor = db.rawQuery(sql, whereArgs);

            if (cursor != null) {
                while(cursor.moveToNext()) {
                    MessageData data = new MessageData();
                    data._id = cursor.getLong(eDB_COLUMN_INDEX.ID.getId());
                    // Stored integers become booleans here: any non-zero value reads as true, 0 as
                    // false.
                    data.invisible = cursor.getInt(eDB_COLUMN_INDEX.INVISIBLE.getId()) != 0;
                    data.alreadyRead = cursor.getInt(eDB_COLUMN_INDEX.ALREADY_READ.getId()) != 0;
                    data.playType = cursor.getInt(eDB_COLUMN_INDEX.PLAY_TYPE.getId());
                    data.playCount = cursor.getInt(eDB_COLUMN_INDEX.PLAY_COUNT.getId());
                    data.sounds = cursor.getString(eDB_COLUMN_INDEX.SOUNDS.getId());
                    data.title = cursor.getString(eDB_COLUMN_INDEX.TITLE.getId());
                    data.body = cursor.getString(eDB_COLUMN_INDEX.BODY.getId());
                    data.category = cursor.getString(eDB_COLUMN_INDEX.CATEGORY.getId());
                    data.url = cursor.getString(eDB_COLUMN_INDEX.URL.getId());
                    data.sentTime = cursor.getString(eDB_COLUMN_INDEX.SENT_TIME.getId());
                    dataList.add(data);
                }
                cursor.close();
            }
        } finally {
            super.releaseDB();
        }

        // Returns an empty list rather than null when nothing matches or the cursor is null.
        return dataList;
    }

    /**
     * @fn getMessageData
     *
     * メッセージ履歴の取得
     *
     * @param context コンテキスト
     * @param _id ID
     * @return データ
     */
    public MessageData getMessageData(Context context, long _id) {
        // An empty column list becomes select * in the three-argument overload.
        return getMessageData(context, "", _id);
    }

    /**
     * @fn getMessageData
     *
     * メッセージ履歴の取得
     *
     * @param context コンテキスト
     * @param columns 取得カラム
     * @param _id ID
     * @return データ
     */
    public MessageData getMessageData(Context context, String columns, long _id) {
        MessageData messageData = null;

        // The id is formatted into the SQL with %d, e.g. 42 gives invisible = 0 and _id = 42, so a
        // hidden message yields null just like a missing one.
        String where = String.format(Locale.JAPAN, "%s = 0 and %s = %d",
                eDB_COLUMN_NAME.INVISIBLE.getName(), eDB_COLUMN_NAME.ID.getName(),
                _id);
        String[] whereArgs = new String[]{};

        try {
            SQLiteDatabase db = super.openDB(context, this);
            // A non-empty column list is inserted verbatim, yet the row is still read by the fixed
            // positions in eDB_COLUMN_INDEX, so the list must give all eleven columns in table
            // order.
            columns = columns.isEmpty() ? "*" : columns;
            String sql = String.format(Locale.JAPAN,
                    "select %s from %s where %s;", columns, TABLE, where);
            Cursor cursor = db.rawQuery(sql, whereArgs);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (cursor.getCount() <= 0) {
                        if (cursor != null) {
                            cursor.close();
                        }
                        return null;
                    }

                    messageData = new MessageData();
                    messageData._id = cursor.getLong(eDB_COLUMN_INDEX.ID.getId());
                    messageData.invisible = cursor.getInt(eDB_COLUMN_INDEX.INVISIBLE.getId()) != 0;
                    messageData.alreadyRead = cursor.getInt(eDB_COLUMN_INDEX.ALREADY_READ.getId()) != 0;
                    messageData.playType = cursor.getInt(eDB_COLUMN_INDEX.PLAY_TYPE.getId());
                    messageData.playCount = cursor.getInt(eDB_COLUMN_INDEX.PLAY_COUNT.getId());
                    messageData.sounds = cursor.getString(eDB_COLUMN_INDEX.SOUNDS.getId());
                    messageData.title = cursor.getString(eDB_COLUMN_INDEX.TITLE.getId());
                    messageData.body = cursor.getString(eDB_COLUMN_INDEX.BODY.getId());
                    messageData.category = cursor.getString(eDB_COLUMN_INDEX.CATEGORY.getId());
                    messageData.url = cursor.getString(eDB_COLUMN_INDEX.URL.getId());
                    messageData.sentTime = cursor.getString(eDB_COLUMN_INDEX.SENT_TIME.getId());
                }
                cursor.close();
            }
        } finally {
            super.releaseDB();
        }

        // Null when no visible row has this id or the cursor is null.
        return messageData;
    }

    /**
     * @fn setMessageData
     *
     * メッセージ履歴格納
     *
     * @param context コンテキスト
     * @param data データ
     * @return 結果
     */
    public Boolean setMessageData(Context context, MessageData data) {
        boolean isSuccess = false;

        if (data != null) {
            try {
                SQLiteDatabase db = super.openDB(context, this);
                // The existence check and the following update or insert run in one transaction,
                // so both are committed together or not at all.
                db.beginTransaction();

                try {
                    // The existence check ignores the invisible flag, so a hidden row with this id
                    // is updated in place rather than causing a second insert.
                    String where = String.format(Locale.JAPAN, "%s = %d", eDB_COLUMN_NAME.ID.getName(), data._id);
                    String[] whereArgs = new String[] {};

                    String sql = String.format(Locale.JAPAN,
                            "select %s from %s where %s;", eDB_COLUMN_NAME.ID.getName(), TABLE, where);

                    Cursor cursor = db.rawQuery(sql, whereArgs);
                    boolean exist = false;
                    if (cursor != null) {
                        if (cursor.moveToFirst() && (cursor.getCount() > 0)) {
                            exist = true;
                        }
                        cursor.close();
                    }
                    // The update rewrites every column except _id, and uses the same where string
                    // to pick the row.
                    if (exist) {
                        ContentValues values = new ContentValues();
                        values.put(eDB_COLUMN_NAME.INVISIBLE.getName(), data.invisible ? 1 : 0);
                        values.put(eDB_COLUMN_NAME.ALREADY_READ.getName(), data.alreadyRead? 1 : 0);
                        values.put(eDB_COLUMN_NAME.PLAY_TYPE.getName(), data.playType);
                        values.put(eDB_COLUMN_NAME.PLAY_COUNT.getName(), data.playCount);
                        values.put(eDB_COLUMN_NAME.SOUNDS.getName(), data.sounds);
                        values.put(eDB_COLUMN_NAME.TITLE.getName(), data.title);
                        values.put(eDB_COLUMN_NAME.BODY.getName(), data.body);
                        values.put(eDB_COLUMN_NAME.CATEGORY.getName(), data.category);
                        values.put(eDB_COLUMN_NAME.URL.getName(), data.url);
                        values.put(eDB_COLUMN_NAME.SENT_TIME.getName(), data.sentTime);
                        db.update(TABLE, values, where, null);
                    } else {
                        ContentValues values = new ContentValues();
                        values.put(eDB_COLUMN_NAME.ID.getName(), data._id);
                        values.put(eDB_COLUMN_NAME.INVISIBLE.getName(), data.invisible ? 1 : 0);
                        values.put(eDB_COLUMN_NAME.ALREADY_READ.getName(), data.alreadyRead ? 1 : 0);
                        values.put(eDB_COLUMN_NAME.PLAY_TYPE.getName(), data.playType);
                        values.put(eDB_COLUMN_NAME.PLAY_COUNT.getName(), data.playCount);
                        values.put(eDB_COLUMN_NAME.SOUNDS.getName(), data.sounds);
                        values.put(eDB_COLUMN_NAME.TITLE.getName(), data.title);
                        values.put(eDB_COLUMN_NAME.BODY.getName(), data.body);
                        values.put(eDB_COLUMN_NAME.CATEGORY.getName(), data.category);
                        values.put(eDB_COLUMN_NAME.URL.getName(), data.url);
                        values.put(eDB_COLUMN_NAME.SENT_TIME.getName(), data.sentTime);
                        // The insert stores the caller's _id explicitly, so ids come from the data
                        // and are never assigned by SQLite.
                        db.insert(TABLE, null, values);
                    }
                    // This is reached only if no statement threw. On an exception, endTransaction
                    // rolls back and the exception propagates, so false is never returned for that
                    // case.
                    db.setTransactionSuccessful();

                    isSuccess = true;
                } finally {
                    db.endTransaction();
                }
            } finally {
                super.releaseDB();
            }
        }

        // False only when data is null; otherwise true once the transaction is committed.
        return isSuccess;
    }
    /**
     * @fn setMessageDatas
     *
     * メッセージ履歴格納
     *
     * @param context コンテキスト
     * @param dataList データリスト
     * @return 結果
     */
    public Boolean setMessageDatas(Context context, List<MessageData> dataList) {
        boolean isSuccess = false;

        // A null or empty list touches nothing and returns false.
        if (dataList != null && dataList.size() > 0) {
            try {
                SQLiteDatabase db = super.openDB(context, this);
                // One transaction covers the whole list: if any item throws, for example a null
                // element on data._id, no item is committed.
                db.beginTransaction();

                try {
                    for (MessageData data : dataList) {
                        String where = String.format(Locale.JAPAN, "%s = %d", eDB_COLUMN_NAME.ID.getName(), data._id);
                        String[] whereArgs = new String[] {};

                        String sql = String.format(Locale.JAPAN,
                                "select %s from %s where %s;", eDB_COLUMN_NAME.ID.getName(), TABLE, where);

                        Cursor cursor = db.rawQuery(sql, whereArgs);
                        boolean exist = false;
                        if (cursor != null) {
                            if (cursor.moveToFirst() && (cursor.getCount() > 0)) {
                                exist = true;
                            }
                            cursor.close();
                        }
                        // The update branch writes neither _id nor already_read, so an existing
                        // row keeps its stored read state.
                        if (exist) {
                            ContentValues values = new ContentValues();
                            values.put(eDB_COLUMN_NAME.INVISIBLE.getName(), data.invisible);
                            values.put(eDB_COLUMN_NAME.PLAY_TYPE.getName(), data.playType);
                            values.put(eDB_COLUMN_NAME.PLAY_COUNT.getName(), data.playCount);
                            values.put(eDB_COLUMN_NAME.SOUNDS.getName(), data.sounds);
                            values.put(eDB_COLUMN_NAME.TITLE.getName(), data.title);
                            values.put(eDB_COLUMN_NAME.BODY.getName(), data.body);
                            values.put(eDB_COLUMN_NAME.CATEGORY.getName(), data.category);
                            values.put(eDB_COLUMN_NAME.URL.getName(), data.url);
                            values.put(eDB_COLUMN_NAME.SENT_TIME.getName(), data.sentTime);
                            db.update(TABLE, values, where, null);
                        } else {
                            // Insert values match setMessageData's insert, including the caller's
                            // _id.
                            ContentValues values = new ContentValues();
                            values.put(eDB_COLUMN_NAME.ID.getName(), data._id);
                            values.put(eDB_COLUMN_NAME.INVISIBLE.getName(), data.invisible ? 1 : 0);
                            values.put(eDB_COLUMN_NAME.ALREADY_READ.getName(), data.alreadyRead ? 1 : 0);
                            values.put(eDB_COLUMN_NAME.PLAY_TYPE.getName(), data.playType);
                            values.put(eDB_COLUMN_NAME.PLAY_COUNT.getName(), data.playCount);
                            values.put(eDB_COLUMN_NAME.SOUNDS.getName(), data.sounds);
                            values.put(eDB_COLUMN_NAME.TITLE.getName(), data.title);
                            values.put(eDB_COLUMN_NAME.BODY.getName(), data.body);
                            values.put(eDB_COLUMN_NAME.CATEGORY.getName(), data.category);
                            values.put(eDB_COLUMN_NAME.URL.getName(), data.url);
                            values.put(eDB_COLUMN_NAME.SENT_TIME.getName(), data.sentTime);
                            db.insert(TABLE, null, values);
                        }
                    }
                    db.setTransactionSuccessful();

                    isSuccess = true;
                } finally {
                    db.endTransaction();
                }
            } finally {
                super.releaseDB();
            }
        }

        return isSuccess;
    }

    /*** DBHelperListener メンバ ***/

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds CREATE TABLE message_data ( _id INTEGER PRIMARY KEY NOT NULL, invisible ...,
        // sent_time TEXT ). Adding or moving a column means updating both enums and every field
        // read.
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(TABLE).append(" (");
        // As INTEGER PRIMARY KEY, _id allows one row per id, and an insert with an existing id
        // fails. Both write methods therefore check for the id before choosing insert or update.
        sql.append(String.format(Locale.JAPAN, " %s INTEGER PRIMARY KEY NOT NULL", eDB_COLUMN_NAME.ID.getName())).append(",");
        sql.append(String.format(Locale.JAPAN, " %s INTEGER NOT NULL", eDB_COLUMN_NAME.INVISIBLE.getName())).append(",");
        sql.append(String.format(Locale.JAPAN, " %s INTEGER NOT NULL", eDB_COLUMN_NAME.ALREADY_READ.getName())).append(",");
        sql.append(String.format(Locale.JAPAN, " %s INTEGER NOT NULL", eDB_COLUMN_NAME.PLAY_TYPE.getName())).append(",");
        sql.append(String.format(Locale.JAPAN, " %s INTEGER NOT NULL", eDB_COLUMN_NAME.PLAY_COUNT.getName())).append(",");
        sql.append(String.format(Locale.JAPAN, " %s TEXT", eDB_COLUMN_NAME.SOUNDS.getName())).append(",");
        sql.append(String.format(Locale.JAPAN, " %s TEXT", eDB_COLUMN_NAME.TITLE.getName())).append(",");
        sql.append(String.format(Locale.JAPAN, " %s TEXT", eDB_COLUMN_NAME.BODY.getName())).append(",");
        sql.append(String.format(Locale.JAPAN, " %s TEXT", eDB_COLUMN_NAME.CATEGORY.getName())).append(",");
        sql.append(String.format(Locale.JAPAN, " %s TEXT", eDB_COLUMN_NAME.URL.getName())).append(",");
        sql.append(String.format(Locale.JAPAN, " %s TEXT", eDB_COLUMN_NAME.SENT_TIME.getName())).append(" );");

        db.execSQL(sql.toString());
    }

    @Override
    public void onUpgradeDB(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any upgrade discards all stored messages; the table is rebuilt empty by onCreate.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }


    @Override
    public Boolean onDowngradeDB(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        // Same drop and rebuild as onUpgradeDB, then returns true.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
        return true;
    }
}
