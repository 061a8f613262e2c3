/*
 * Stores the update date of downloaded files, per file name and language, in a single-table SQLite
 * database reached through one shared instance. Each public data method opens the database with
 * openDB and releases it in a finally block, so the reference count in T_DataBase stays balanced
 * even when SQL throws. The instance is also the DBHelperListener, so it creates the table and, on
 * any version change, drops and recreates it. Writes run inside transactions, and
 * setDownloadFileDatas nests the language delete inside its own.
 */
package com.garbemex.ina.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.garbemex.ina.constants.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * ダウンロードファイル情報管理クラス.
 * シングルトン.
 */
public class T_DownloadFileData extends T_DataBase implements DBHelperListener {

    /**
     * Created on the first getInstance call, which also sets the file name and version that openDB
     * passes to DBHelper.
     */
    private static T_DownloadFileData _instance = null;
    static final String TAG = "T_DownloadFileData";

    static final String DB_FILE_NAME = "download_file_data.db";
    static final String TABLE = "download_file";
    static final int DB_VERSION = 1;

    public static T_DownloadFileData
    getInstance() {
        if (_instance == null) {
            _instance = new T_DownloadFileData();
            _instance.setDbFileName(DB_FILE_NAME);
            _instance.setDbFileVersion(DB_VERSION);
        }
        return _instance;
    }


    /**
     * Returns the first row matching both fileName and language, or null when none does. Values
     * are read by position as _id, file_name, update_date, language, so colName must list those
     * columns in that order; an empty colName becomes "*", which does. colName goes into the SQL
     * text unbound, while the two values are bound.
     */
    public DownloadFileData getDownloadFileData(Context context, String colName, String fileName, String language) {

        SQLiteDatabase sqLiteDatabase = null;
        DownloadFileData downloadFileData = null;

        try {
            sqLiteDatabase = openDB(context, this);

            String where    = "WHERE file_name = ? AND language = ?";
            // String.valueOf turns a null argument into the text "null", so a null fileName or
            // language matches only rows holding that literal text.
            String[] whereArgs = new String[]{String.valueOf(fileName), String.valueOf(language)};

            if(colName.isEmpty()) {
                colName = "*";
            }

            // With an empty colName this runs "SELECT * FROM download_file WHERE file_name = ? AND
            // language = ?;".
            Cursor cursor   = sqLiteDatabase.rawQuery(String.format("SELECT %s FROM %s %s;",colName, TABLE, where),  whereArgs);

            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    if (cursor.getCount() <= 0) {
                        cursor.close();
                        return null;
                    }

                    downloadFileData = new DownloadFileData();

                    downloadFileData._id = cursor.getLong(0);
                    downloadFileData.fileName = cursor.getString(1);
                    downloadFileData.updateDate = cursor.getString(2);
                    downloadFileData.language = cursor.getString(3);
                }
                cursor.close();
            }
        }
        finally {
            // Runs on every exit, including the early return and any exception, so the openDB
            // above always gets its release.
            releaseDB();
        }

        return downloadFileData;
    }

    /**
     * isUpdate chooses between updating the date of an existing row and inserting a new one. An
     * update that matches no row inserts nothing. isUpdate is unboxed, so null throws. The method
     * returns true once the write is committed.
     */
    public Boolean setDownloadFileData(Context context, String fileName, String updateDate, String language, Boolean isUpdate) {
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = openDB(context, this);
            Boolean isWrite = false;

            // トランザクション開始
            sqLiteDatabase.beginTransaction();

            try {
                if (isUpdate == true) {
                    // update
                    sqLiteDatabase
                            .execSQL(String.format("UPDATE %s SET update_date = ? WHERE file_name = ? AND language = ?;", TABLE),
                                    new Object[]{String.valueOf(updateDate), String.valueOf(fileName), String.valueOf(language)});

                } else {
                    // insert
                    sqLiteDatabase
                            .execSQL(String.format("INSERT INTO %s(file_name, update_date, language) VALUES(?, ?, ?);", TABLE),
                                    new Object[]{String.valueOf(fileName), String.valueOf(updateDate), String.valueOf(language)});

                }

                // 成功
                sqLiteDatabase.setTransactionSuccessful();
                isWrite = true;
            } finally {
                // トランザクション終了
                sqLiteDatabase.endTransaction();
            }


            return isWrite;
        }
        finally {
            releaseDB();
        }
    }

    /**
     * Replaces every row for the given language. The delete joins the inserts' transaction, so a
     * failed insert keeps that language's old rows.
     * Each row is inserted with its own data.language, not the language argument. The method
     * always returns false.
     */
    public Boolean setDownloadFileDatas(Context context, List<DownloadFileData> downloadFileDatas, String language) {

        Boolean isWrite = false;

        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = openDB(context, this);

            // トランザクション開始
            sqLiteDatabase.beginTransaction();
            try {
                // This call opens the database again, raising the reference count to 2, and its
                // release lowers it back to 1, so the database stays open for the inserts below.
                deleteDownloadFileDatasFromLanguage(context, language);

                // A null list throws NullPointerException here, which rolls the delete back too.
                for (DownloadFileData data : downloadFileDatas) {
                    // insert
                    sqLiteDatabase
                            .execSQL(String.format("INSERT INTO %s(file_name, update_date, language) VALUES(?, ?, ?);", TABLE),
                                    new Object[]{String.valueOf(data.fileName), String.valueOf(data.updateDate), String.valueOf(data.language)});

                }

                // 成功
                sqLiteDatabase.setTransactionSuccessful();
            } finally {
                // トランザクション終了
                sqLiteDatabase.endTransaction();
            }
        } finally {
            releaseDB();
        }
        return isWrite;
    }

    /**
     * Deletes every row of one language in its own transaction; when called inside another
     * transaction, the delete commits only if the outer one does.
     */
    public void deleteDownloadFileDatasFromLanguage(Context context, String language) {
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = openDB(context, this);

            // トランザクション開始
            sqLiteDatabase.beginTransaction();
            try {
                    // delete
                    sqLiteDatabase.execSQL(String.format("DELETE FROM %s WHERE language = ?;", TABLE),
                            new Object[]{String.valueOf(language)});

                // 成功
                sqLiteDatabase.setTransactionSuccessful();

            } finally {
                // トランザクション終了
                sqLiteDatabase.endTransaction();
            }
        } finally {
            releaseDB();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

            // Column order here (_id, file_name, update_date, language) is the order
            // getDownloadFileData reads by index.
            sqLiteDatabase.execSQL("CREATE TABLE " + TABLE + " ( "
                    + BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                    + Column.COL_FILE_NAME + " TEXT NOT NULL, "
                    + Column.COL_UPDATE_DATE + " TEXT NOT NULL, "
                    + Column.COL_LANGUAGE + " TEXT NOT NULL"
                    + " );");
    }

    @SuppressWarnings("unused")
    @Override
    public void onUpgradeDB(Context context, SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        // Any upgrade discards all stored rows and recreates an empty table.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(sqLiteDatabase);
    }

    @SuppressWarnings("unused")
    @Override
    public Boolean onDowngradeDB(Context context, SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        // Returning true tells DBHelper not to call SQLiteOpenHelper's default downgrade handling,
        // so a downgrade also ends with an empty table.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(sqLiteDatabase);

        return true;
    }

    /**
     * Copies the raw database file in 1 KB chunks to the path AppConfig builds for DB_FILE_NAME,
     * without going through openDB; a missing source file throws from the FileInputStream
     * constructor.
     */
    public void copyDatabase( Context context) throws IOException {

// データベースのパス
        File fPath = context.getDatabasePath(DB_FILE_NAME);
// コピー先のパス
        File copy_db = new File(AppConfig.CREATE_EXTERNAL_STORAGE_FILE_PATH(context,DB_FILE_NAME));
        InputStream input = new FileInputStream(fPath);
        try {
            OutputStream output = new FileOutputStream(copy_db);
            try {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) > 0) {
                    output.write(buffer, 0, bytesRead);
                }
            } finally {
                // The nested finally blocks close output and then input, so each stream is closed
                // even if the copy or the other close throws.
                output.close();
            }
        } finally {
            input.close();
        }
    }


    /**
     * Names used only by onCreate; the query and insert SQL spell these column names literally, so
     * renaming one here alone breaks them.
     */
    private class Column {
        static final String COL_FILE_NAME = "file_name";
        static final String COL_UPDATE_DATE = "update_date";
        static final String COL_LANGUAGE = "language";
    }
}
