/*
 * Shares one DBHelper and one writable database among nested callers through a reference count.
 * Every openDB must be paired with releaseDB: the first open opens the database, and the release
 * that brings the count to zero closes the helper.
 */
package com.garbemex.ina.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class T_DataBase {

    private String dbFileName         = "";
    private int    dbFileVersion      = 0;
    /**
     * Number of openDB calls not yet matched by releaseDB.
     */
    private int    referenceCounter   = 0;
    private SQLiteDatabase sqLiteDatabase = null;

    protected DBHelper     dbHelper = null;


    public void setDbFileName(String fileName) {
        dbFileName = fileName;
    }

    public void setDbFileVersion(int fileVersion) {
        dbFileVersion = fileVersion;
    }

    protected synchronized SQLiteDatabase openDB(Context context, DBHelperListener listener) {

        // The helper and its listener come from the first call only; later calls reuse them and
        // ignore their arguments.
        if (dbHelper == null) {

            dbHelper = new DBHelper(context, dbFileName, dbFileVersion);
            dbHelper.setDBHelperListener(listener);

        }

        // 二重、三重と開けそうなので、カウンター
        ++referenceCounter;

        // 最初＝＝１のときのみ呼ばれる
        if( 1 == referenceCounter ){
            sqLiteDatabase = dbHelper.getWritableDatabase();
        }

        return sqLiteDatabase;
    }

    protected synchronized void releaseDB() {

        --referenceCounter;

        // 最後==0のときのみ呼ばれる
        if( 0 == referenceCounter) {
            dbHelper.close();
        }
    }
}
