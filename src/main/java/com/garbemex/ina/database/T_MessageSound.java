/*
 * Keeps per-message playback settings in the sound_data table of message_sound.db, keyed by
 * message_id, through one shared instance from getInstance. getMessageSoundData reads one row into
 * a MessageSoundData by column name. setMessageSoundData writes with INSERT OR REPLACE, so a later
 * write for the same id replaces the earlier row. Each access opens the database via the inherited
 * openDB with this object as its listener and releases it in a finally block.
 */
package com.garbemex.ina.database;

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
import java.util.Locale;

public class T_MessageSound extends T_DataBase implements DBHelperListener {

    static final String TAG = "T_MessageSound";
    static final String TABLE = "sound_data";
    static final String DB_FILE_NAME = "message_sound.db";
    /**
     * When onUpgradeDB runs for a version change it drops and recreates sound_data, so all stored
     * rows are lost.
     */
    static final int DB_VERSION = 2;

    private static T_MessageSound instance = null;

    /**
     * @fn getInstance
     *
     * T_MessageSound オブジェクトを取得
     *
     * @return インスタンス
     */
    public static T_MessageSound getInstance() {
        if (instance == null) {
            instance = new T_MessageSound();
            instance.setDbFileName(DB_FILE_NAME);
            instance.setDbFileVersion(DB_VERSION);
        }
        return instance;
    }

    /** メッセージ再生情報クラス */
    public class MessageSoundData {
        /**
         * messageId, playType and playCount default to 0 and sounds to null, and
         * getMessageSoundData leaves these defaults for columns that were not selected.
         */
        public long messageId = 0;
        public int playType = 0;
        public int playCount = 0;
        public String sounds;

        @Override
        public String toString() {
            return "messageId = " + messageId + " playType = " + playType + " playCount = " + playCount + " sounds = " + sounds;
        }
    }

    /**
     * @fn getMessageSoundData
     *
     * メッセージ再生情報の取得
     *
     * @param context コンテキスト
     * @param columns 取得カラム
     * @param messageId メッセージID
     * @return データ
     */
    public MessageSoundData getMessageSoundData(Context context, String columns, long messageId) {
        MessageSoundData messageSoundData = null;

        // The id is formatted as a number, and the string already carries WHERE, giving e.g.
        // select * from sound_data WHERE message_id = 7;.
        String where = String.format(Locale.JAPAN, "WHERE message_id = %d", messageId);
        String[] whereArgs = new String[]{};

        try {
            SQLiteDatabase db = super.openDB(context, this);
            columns = columns.isEmpty() ? "*" : columns;
            String sql = String.format(Locale.JAPAN,
                    "select %s from %s %s;", columns, TABLE, where);
            Cursor cursor = db.rawQuery(sql, whereArgs);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (cursor.getCount() <= 0) {
                        if (cursor != null) {
                            cursor.close();
                        }
                        return null;
                    }

                    // Columns are read by name, so any column list and order works; a column not
                    // selected keeps its default.
                    messageSoundData = new MessageSoundData();
                    int index = cursor.getColumnIndex("message_id");
                    if (index >= 0) messageSoundData.messageId = cursor.getLong(index);
                    index = cursor.getColumnIndex("play_type");
                    if (index >= 0) messageSoundData.playType = cursor.getInt(index);
                    index = cursor.getColumnIndex("play_count");
                    if (index >= 0) messageSoundData.playCount = cursor.getInt(index);
                    index = cursor.getColumnIndex("sounds");
                    if (index >= 0) messageSoundData.sounds = cursor.getString(index);
                }
                cursor.close();
            }
        } finally {
            super.releaseDB();
        }

        // Null when no row has this message_id or the cursor is null.
        return messageSoundData;
    }

    /**
     * @fn setMessageSoundData
     *
     * メッセージ再生情報格納
     *
     * @param context コンテキスト
     * @param messageId メッセージID
     * @param playType 再生種別
     * @param playCount 再生回数
     * @param sounds サウンド情報
     * @return 結果 (常に false)
     */
    public Boolean setMessageSoundData(Context context, long messageId, int playType, int playCount, String sounds) {
        boolean isSuccess = false;

        try {
            SQLiteDatabase db = super.openDB(context, this);
            db.beginTransaction();

            try {
                // Values are positional in table order: message_id, play_type, play_count, sounds.
                // Numbers are formatted in, while sounds is bound through ? so its text needs no
                // quoting. Example: id 7, type 1, count 3 gives values(7, 1, 3, ?).
                String sql = String.format(Locale.JAPAN, "INSERT OR REPLACE INTO %s values(%d, %d, %d, ?);", TABLE, messageId, playType, playCount);
                db.execSQL(sql, new Object[]{sounds});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            super.releaseDB();
        }

        return isSuccess;
    }

    /*** DBHelperListener メンバ ***/

    @Override
    public void onCreate(SQLiteDatabase db) {
        // These names must match the literals read by getMessageSoundData, and their order must
        // match the positional insert in setMessageSoundData.
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(TABLE).append(" (");
        sql.append(" message_id INTEGER PRIMARY KEY NOT NULL,");
        sql.append(" play_type INTEGER NOT NULL,");
        sql.append(" play_count INTEGER NOT NULL,");
        sql.append(" sounds TEXT );");

        db.execSQL(sql.toString());
    }

    @Override
    public void onUpgradeDB(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    @Override
    public Boolean onDowngradeDB(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        // Returns true without touching the table, so existing rows stay as stored.
        return true;
    }

    /**
     * @fn copyDatabase
     *
     * DB ファイルコピー
     *
     * @param context コンテキスト
     */
    public void copyDatabase(Context context) throws IOException {

        // Same chunked copy as in T_Message but for message_sound.db; an existing destination file
        // is overwritten.
        File database = context.getDatabasePath(DB_FILE_NAME);
        File dbCopy = new File(AppConfig.CREATE_EXTERNAL_STORAGE_FILE_PATH(context, DB_FILE_NAME));

        InputStream in = new FileInputStream(database);
        try {
            OutputStream out = new FileOutputStream(dbCopy);
            try {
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
}
