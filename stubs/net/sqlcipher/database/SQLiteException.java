// Stand-in for SQLCipher's SQLiteException: thrown by the stand-in SQLiteOpenHelper when
// Android's SQLite cannot open the database.
package net.sqlcipher.database;

public class SQLiteException extends RuntimeException {

	public SQLiteException(String message) {
		super(message);
	}
}
