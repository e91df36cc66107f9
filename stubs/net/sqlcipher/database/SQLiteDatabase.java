// Stand-in for SQLCipher's SQLiteDatabase: hands every call to Android's own SQLite.
// It does NOT encrypt; the passphrase given to SQLiteOpenHelper is ignored.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase {

	private final android.database.sqlite.SQLiteDatabase mDatabase;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
		mDatabase = database;
	}

	/**
	 * Nothing to load: Android's SQLite needs no native library of its own.
	 */
	public static void loadLibs(Context context) {
	}

	public void execSQL(String sql) {
		mDatabase.execSQL(sql);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return mDatabase.insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return mDatabase.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return mDatabase.delete(table, whereClause, whereArgs);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return mDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public boolean isOpen() {
		return mDatabase.isOpen();
	}
}
