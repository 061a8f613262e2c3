package com.garbemex.ina.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

/**
 * SQLiteOpenHelper subclass that hands schema creation and version changes to a DBHelperListener.
 * The database file lives at context.getDatabasePath(name).
 */
public class DBHelper extends SQLiteOpenHelper {

    static private final long serialVersionUID = 1L;

    static private final String TAG = "DBHelper";

    private String dbFileName;
    private int dbVersion;

    private Context context = null;
    private DBHelperListener listener = null;

    private File dbPath;

    /**
     * コンストラクタ
     *
     * @param context     コンテキスト
     * @param dbFileName DB ファイル名
     * @param dbVersion  DB バージョン
     */
    public DBHelper(Context context, String dbFileName, int dbVersion) {
        // The null CursorFactory makes SQLite use its default cursors. The version given here is
        // what triggers onCreate, onUpgrade or onDowngrade on first open.
        super(context, dbFileName, null, dbVersion);

        this.dbFileName = dbFileName;
        this.dbVersion = dbVersion;

        Log.e(TAG, "DBHelper(Context context)");

        this.context = context;

        // DBへのパスを保持
        dbPath = context.getDatabasePath(dbFileName);
    }

    /**
     * DBヘルパーリスナーをセット
     *
     * @param dbHelperListener DBヘルパーリスナー
     */
    public void setDBHelperListener(DBHelperListener dbHelperListener) {
        this.listener = dbHelperListener;
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite
     * .SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // With no listener set, onCreate creates no tables at all.
        if (listener != null) {
            listener.onCreate(db);
        }

        // This calls the base onOpen from inside onCreate, so anything the base onOpen does runs
        // once here during creation.
        super.onOpen(db);

        Log.e(TAG, "onCreate(SQLiteDatabase db)");
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * android.database.sqlite.SQLiteOpenHelper#onDowngrade(android.database
     * .sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.e(TAG, "onDowngrade oldVersion = " + oldVersion + " newVersion = " + newVersion);
        final String dbFilePath = dbPath.getAbsolutePath();

        // The base onDowngrade runs only when there is no listener or the listener returns false.
        // The Boolean result is unboxed here, so a null return would throw NullPointerException.
        if (listener == null || listener.onDowngradeDB(this.context, db, oldVersion, newVersion) == false) {
            super.onDowngrade(db, oldVersion, newVersion);
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database
     * .sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e(TAG, "onUpgrade oldVersion = " + oldVersion + " newVersion = " + newVersion);
        final String dbFilePath = dbPath.getAbsolutePath();

        // With no listener, an upgrade only logs and leaves the schema unchanged.
        if (listener != null) {
            listener.onUpgradeDB(this.context, db, oldVersion, newVersion);
        }
    }

    public static Cursor getSelect(SQLiteDatabase db, String table, String where, String[] argWhere, String orderby) {
        return getSelect(db, table, where, argWhere, orderby, null);
    }

    public static Cursor getSelect(SQLiteDatabase db, String table, String where, String[] argWhere, String orderby, String limit) {
        return getSelect(db, table, where, argWhere, orderby, limit, null, null);
    }

    /**
     * columns is passed in the columns position of query, and groupBy is passed in the groupBy
     * position. A null columns therefore selects all columns, and the HAVING clause is always
     * null. The caller owns the returned Cursor and must close it.
     */
    public static Cursor getSelect(SQLiteDatabase db, String table, String where, String[] argWhere, String orderby, String limit, String groupBy, String[] columns) {
        try {
            return db.query(table, columns, where, argWhere, groupBy, null, orderby, limit);
        } finally {
        }
    }
}
