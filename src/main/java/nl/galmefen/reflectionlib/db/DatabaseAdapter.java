/*
 * Stores media records and key/value settings in an encrypted SQLCipher database opened with the
 * PIN given to the constructor. Each public data method is synchronized and runs one cycle: open()
 * builds a fresh DatabaseHelper and handle, the query or write runs, and close() in a finally
 * releases it, so no connection is held between calls. With an empty or null PIN, open() fails and
 * the methods return -1, do nothing, return an empty list or return null. MediaVO dates go to text
 * through the shared formatter and are parsed back in getMediaFiles.
 */
package nl.galmefen.reflectionlib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import nl.galmefen.reflectionlib.model.MediaVO;

public class DatabaseAdapter {

    private final Context context;

    /**
     * Replaced on each open(); close() closes the helper from the latest open.
     */
    private DatabaseHelper dbHelper;

    /**
     * Dates are stored as text in this pattern, including milliseconds. getMediaFiles parses them
     * back with the same instance. Each adapter has its own, so the synchronized methods guard
     * it.
     */
    private final SimpleDateFormat DATE_FORMATER = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Read by isOpen; it is null until the first successful open.
     */
    private SQLiteDatabase database;

    /**
     * Passphrase for the encrypted database; an empty value makes every data operation stop before
     * touching storage.
     */
    private String mPin;

    public DatabaseAdapter(Context context, String pin) {
        this.context = context;
        this.mPin = pin;
    }

    /**
     * Returns false without touching storage when the PIN is empty. Otherwise it tries a writable
     * handle and, if SQLCipher throws SQLiteException, falls back to a readable one with the same
     * PIN; an exception from that second call propagates to the caller.
     */
    private boolean open() {
        if (TextUtils.isEmpty(mPin)) {
            return false;
        }

        dbHelper = new DatabaseHelper(context);
        try {
            database = dbHelper.getWritableDatabase(mPin);
        }
        catch (SQLiteException e) {
            database = dbHelper.getReadableDatabase(mPin);
        }
        return true;
    }

    private void close() {
        dbHelper.close();
    }

    /**
     * False before any open; afterwards it reports the handle from the latest open, which each
     * operation closes before returning.
     */
    public synchronized boolean isOpen() {
        return database != null ? database.isOpen() : false;
    }

    /**
     * Updates the row with the MediaVO's id when the id is positive, otherwise inserts and lets
     * AUTOINCREMENT assign one. The result is the update's affected row count or the insert's row
     * id, and -1 when the PIN is missing. Example: id 7 updates WHERE ID = 7 and returns 1 if that
     * row exists, 0 if not; id 0 inserts and returns the new id.
     */
    public synchronized long saveMedia(MediaVO mediaVO) {
        if (!open()) {
            return -1;
        }

        try {
            ContentValues values = new ContentValues();
            // Put only when positive so an insert never carries 0 into the primary key.
            if (mediaVO.getId() > 0) {
                values.put(DatabaseHelper.FIELD_MEDIA_ID, mediaVO.getId());
            }
            values.put(DatabaseHelper.FIELD_MEDIA_FILE_NAME, mediaVO.getFile());
            values.put(DatabaseHelper.FIELD_MEDIA_PREVIEW_FILE_NAME,
                    mediaVO.getPreviewFile());

            values.put(DatabaseHelper.FIELD_MEDIA_TYPE, mediaVO.getType().name());
            values.put(DatabaseHelper.FIELD_MEDIA_ATTRIBUTES,
                    mediaVO.getAttributes());
            values.put(DatabaseHelper.FIELD_MEDIA_TITLE, mediaVO.getTitle());
            values.put(DatabaseHelper.FIELD_MEDIA_KEY, mediaVO.getKey());
            values.put(DatabaseHelper.FIELD_MEDIA_LENGTH, mediaVO.getLength());
            // createdOn must be set: the column is not null and getTime() is called on it.
            values.put(DatabaseHelper.FIELD_MEDIA_CREATED_ON,
                    DATE_FORMATER.format(mediaVO.getCreatedOn().getTime()));
            // Booleans are stored as 1 or 0; getMediaFiles reads any value above 0 as true.
            int isUploaded = 0;
            if (mediaVO.isUploaded()) {
                isUploaded = 1;
            }
            values.put(DatabaseHelper.FIELD_MEDIA_IS_UPLOADED, isUploaded);
            // Left out when null, so an update keeps whatever UPLOADED_ON the row already has.
            if (mediaVO.getUploadedOn() != null) {
                values.put(DatabaseHelper.FIELD_MEDIA_UPLOADED_ON,
                        DATE_FORMATER.format(mediaVO.getUploadedOn().getTime()));
            }

            long result;
            if (mediaVO.getId() > 0) {
                result = database.update(DatabaseHelper.TABLE_MEDIA, values, DatabaseHelper.FIELD_MEDIA_ID + "=?",
                        new String[] {String.valueOf(mediaVO.getId())});
            }
            else {
                result = database.insert(DatabaseHelper.TABLE_MEDIA, null, values);
            }
            return result;
        }
        finally {
            close();
        }
    }

    /**
     * Deletes by id; a missing PIN or an unknown id leaves the table as it is.
     */
    public synchronized void deleteMedia(long mediaId) {
        if (!open()) {
            return;
        }

        try {
            database.delete(DatabaseHelper.TABLE_MEDIA, DatabaseHelper.FIELD_MEDIA_ID + "=?",
                    new String[] {String.valueOf(mediaId)});
        }
        finally {
            close();
        }
    }

    /**
     * A null type returns all rows; otherwise only rows whose TYPE text equals the enum name, the
     * form saveMedia writes. Column indexes are looked up once before the loop.
     */
    public synchronized List<MediaVO> getMediaFiles(MediaVO.MediaType mediaType) {
        List<MediaVO> result = new ArrayList<MediaVO>();
        if (open()) {
            Cursor cursor = null;
            if (mediaType != null) {
                cursor = database.query(DatabaseHelper.TABLE_MEDIA, null, DatabaseHelper.FIELD_MEDIA_TYPE + " = ?",
                        new String[] {mediaType.name()}, null, null, null);
            }
            else {
                cursor = database.query(DatabaseHelper.TABLE_MEDIA, null, null, null, null, null, null);
            }
            try {
                if (cursor.getCount() > 0) {
                    int idColumn = cursor.getColumnIndex(DatabaseHelper.FIELD_MEDIA_ID);
                    int fileColumn = cursor.getColumnIndex(DatabaseHelper.FIELD_MEDIA_FILE_NAME);
                    int previewFileColumn = cursor.getColumnIndex(DatabaseHelper.FIELD_MEDIA_PREVIEW_FILE_NAME);
                    int attributesColumn = cursor.getColumnIndex(DatabaseHelper.FIELD_MEDIA_ATTRIBUTES);
                    int createdOnColumn = cursor.getColumnIndex(DatabaseHelper.FIELD_MEDIA_CREATED_ON);
                    int isUploadedColumn = cursor.getColumnIndex(DatabaseHelper.FIELD_MEDIA_IS_UPLOADED);
                    int keyColumn = cursor.getColumnIndex(DatabaseHelper.FIELD_MEDIA_KEY);
                    int lengthColumn = cursor.getColumnIndex(DatabaseHelper.FIELD_MEDIA_LENGTH);
                    int titleColumn = cursor.getColumnIndex(DatabaseHelper.FIELD_MEDIA_TITLE);
                    int typeColumn = cursor.getColumnIndex(DatabaseHelper.FIELD_MEDIA_TYPE);
                    int uploadedOnColumn = cursor.getColumnIndex(DatabaseHelper.FIELD_MEDIA_UPLOADED_ON);

                    while (cursor.moveToNext()) {
                        // valueOf throws if a stored TYPE is not the name of an enum constant.
                        MediaVO mediaVO = new MediaVO(MediaVO.MediaType.valueOf(cursor.getString(typeColumn)));
                        mediaVO.setTitle(cursor.getString(titleColumn));
                        mediaVO.setAttributes(cursor.getString(attributesColumn));
                        mediaVO.setUploaded(cursor.getInt(isUploadedColumn) > 0 ? true : false);
                        mediaVO.setFile(cursor.getString(fileColumn));
                        mediaVO.setPreviewFile(cursor.getString(previewFileColumn));
                        mediaVO.setTitle(cursor.getString(titleColumn));
                        mediaVO.setId(cursor.getLong(idColumn));
                        mediaVO.setKey(cursor.getString(keyColumn));
                        mediaVO.setLength(cursor.getLong(lengthColumn));
                        // A date that fails to parse is logged and the MediaVO is still added with
                        // the fields set so far; a bad createdOn also skips uploadedOn.
                        try {
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(DATE_FORMATER.parse(cursor.getString(createdOnColumn)));
                            mediaVO.setCreatedOn(cal);

                            String uploadedOn = cursor.getString(uploadedOnColumn);
                            // Null or empty UPLOADED_ON means the setter is not called, leaving
                            // the MediaVO's own value.
                            if (!TextUtils.isEmpty(uploadedOn)) {
                                Calendar uploadedCal = Calendar.getInstance();
                                uploadedCal.setTime(DATE_FORMATER.parse(uploadedOn));
                                mediaVO.setUploadedOn(uploadedCal);
                            }

                        }
                        catch (ParseException e) {
                            Log.e(DatabaseAdapter.class.getSimpleName(), e.getMessage(), e);
                        }
                        result.add(mediaVO);
                    }
                }
            }
            finally {
                // The cursor is closed before the helper that owns its database.
                cursor.close();
                close();
            }
        }

        return result;
    }

    /**
     * Delete then insert replaces the value, since KEY is the primary key and a second insert for
     * the same key would fail. VALUE is not null, so a null value leaves no row for the key after
     * the delete.
     */
    public synchronized void setSettingValue(String key, String value) {
        if (open()) {
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put(DatabaseHelper.FIELD_SETTINGS_KEY, key);
                contentValues.put(DatabaseHelper.FIELD_SETTINGS_VALUE, value);
                database.delete(DatabaseHelper.TABLE_SETTINGS, DatabaseHelper.FIELD_SETTINGS_KEY + "=?",
                        new String[] {key});
                database.insert(DatabaseHelper.TABLE_SETTINGS, null, contentValues);
            }
            finally {
                close();
            }
        }
    }

    /**
     * Returns defaultValue when the key is missing or its value is empty, but null when the PIN is
     * empty. Example: no row for the key and default "x" gives "x".
     */
    public synchronized String getSettingValue(String key, String defaultValue) {
        String result = null;
        if (open()) {
            Cursor cursor = database.query(
                    DatabaseHelper.TABLE_SETTINGS,
                    null, DatabaseHelper.FIELD_SETTINGS_KEY
                            + " =?", new String[] { key },
                    null, null, null);
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result = cursor
                            .getString(cursor
                                    .getColumnIndex(DatabaseHelper.FIELD_SETTINGS_VALUE));
                }

                if (TextUtils.isEmpty(result)) {
                    result = defaultValue;
                }
            }
            finally {
                cursor.close();
                close();
            }
        }

        return result;
    }

    /**
     * Removes the key; getSettingValue then falls back to its default.
     */
    public synchronized void removeSettings(String key) {
        if (open()) {
            try {
                database.delete(DatabaseHelper.TABLE_SETTINGS, DatabaseHelper.FIELD_SETTINGS_KEY + "=?",
                        new String[] { key });
            }
            finally {
                close();
            }
        }
    }
}
