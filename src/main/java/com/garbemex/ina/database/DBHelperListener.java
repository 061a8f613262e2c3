/*
 * Callbacks DBHelper forwards for creating, upgrading and downgrading a schema; returning true
 * from onDowngradeDB skips the default downgrade handling.
 */
package com.garbemex.ina.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public interface DBHelperListener {
	public void onCreate(SQLiteDatabase db);

	public Boolean onDowngradeDB(Context context, SQLiteDatabase db, int oldVersion, int newVersion);

	public void onUpgradeDB(Context context, SQLiteDatabase db, int oldVersion, int newVersion);
}
