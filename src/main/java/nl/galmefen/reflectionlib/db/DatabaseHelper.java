/*
 * Defines the schema of the encrypted SQLCipher database: table and column names shared with
 * DatabaseAdapter, and the create statements for the media and settings tables. SQLiteOpenHelper
 * calls onCreate when the database is first created and onUpgrade when DATABASE_VERSION is above
 * the stored version. The upgrade drops both tables and recreates them, so every stored record and
 * setting is lost.
 */
package nl.galmefen.reflectionlib.db;

import android.content.Context;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String TABLE_MEDIA = "MEDIA";

    public static final String FIELD_MEDIA_ID = "ID";

    public static final String FIELD_MEDIA_FILE_NAME = "FILE_NAME";

    public static final String FIELD_MEDIA_PREVIEW_FILE_NAME = "PREVIEW_FILE_NAME";

    public static final String FIELD_MEDIA_TYPE = "TYPE";

    public static final String FIELD_MEDIA_TITLE = "TITLE";

    public static final String FIELD_MEDIA_ATTRIBUTES = "ATTRIBUTES";

    public static final String FIELD_MEDIA_KEY = "KEY";

    public static final String FIELD_MEDIA_LENGTH = "LENGTH";

    public static final String FIELD_MEDIA_CREATED_ON = "CREATED_ON";

    public static final String FIELD_MEDIA_UPLOADED_ON = "UPLOADED_ON";

    public static final String FIELD_MEDIA_IS_UPLOADED = "IS_UPLOADED";

    public static final String TABLE_SETTINGS = "SETTINGS";

    /**
     * Same column name as FIELD_MEDIA_KEY, but in the settings table, where it is the primary key.
     */
    public static final String FIELD_SETTINGS_KEY = "KEY";

    public static final String FIELD_SETTINGS_VALUE = "VALUE";

    private static final String DATABASE_NAME = "ReflectionApp";

    /**
     * Raising this runs onUpgrade on existing databases, which wipes both tables.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * ID autoincrements; TYPE, CREATED_ON and IS_UPLOADED are not null, so rows without them are
     * rejected.
     */
    private static final String DATABASE_CREATE_MEDIA = "create table "
            + TABLE_MEDIA + " ( " + FIELD_MEDIA_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + FIELD_MEDIA_FILE_NAME + " text,"
            + FIELD_MEDIA_PREVIEW_FILE_NAME + " text,"
            + FIELD_MEDIA_TYPE + " text not null,"
            + FIELD_MEDIA_TITLE + " text,"
            + FIELD_MEDIA_ATTRIBUTES + " text,"
            + FIELD_MEDIA_KEY + " text,"
            + FIELD_MEDIA_LENGTH + " INTEGER, "
            + FIELD_MEDIA_CREATED_ON + " text not null,"
            + FIELD_MEDIA_UPLOADED_ON + " text,"
            + FIELD_MEDIA_IS_UPLOADED + " integer not null"
            + ")";

    /**
     * KEY as primary key allows one row per key, which is why setSettingValue deletes before
     * inserting.
     */
    private static final String DATABASE_CREATE_SETTINGS = "create table "
            + TABLE_SETTINGS + " ( " + FIELD_SETTINGS_KEY
            + " TEXT PRIMARY KEY, " + FIELD_SETTINGS_VALUE
            + " text not null)";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE_MEDIA);
        db.execSQL(DATABASE_CREATE_SETTINGS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(DatabaseHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // No migration: dropping first keeps onCreate from failing on tables that already exist.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEDIA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTINGS);
        onCreate(db);
    }
}
