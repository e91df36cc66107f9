/*
 * Describes one stored media item of type note, audio, photo or video: its file paths, its own
 * key, title, length, and creation and upload times. Instances pass between Android components as
 * a Parcelable, with writeToParcel and readFromParcel using the same field order. getPreviewImage
 * decrypts the preview file with the item's key into a temporary PNG, decodes it to a bitmap,
 * deletes the temporary file and keeps the bitmap on the object. getTime formats the creation time
 * once and keeps the text.
 */
package nl.galmefen.reflectionlib.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

import nl.galmefen.reflectionlib.db.DatabaseAdapter;
import nl.galmefen.reflectionlib.utils.FileUtils;
import nl.galmefen.reflectionlib.utils.SecurityUtils;

public class MediaVO implements Parcelable {

    public enum MediaType {
        NOTE, AUDIO, PHOTO, VIDEO
    }
    /**
     * Shared by every instance; the pattern gives 24-hour time, e.g. 14:05.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
    private MediaType mType;
    private String mAttributes;
    /**
     * Password given to SecurityUtils for both the main file and the preview file.
     */
    private String mKey;
    private String mFile;
    private String mPreviewFile;
    private long mId;
    private long mLength;
    private String mTitle;
    private Calendar mCreatedOn;
    private Calendar mUploadedOn;
    private boolean mIsUploaded;
    /**
     * Result of getTime, filled on the first call and never cleared, so a later setCreatedOn does
     * not change the text returned.
     */
    private String mTime;
    /**
     * Decoded preview, kept after the first successful load; it is not written to the Parcel.
     */
    private Bitmap mBitmap;

    public MediaVO(MediaType type) {
        this.mType = type;
        // New items take the current time as their creation time.
        this.mCreatedOn = Calendar.getInstance();
    }

    private MediaVO(Parcel in) {
        readFromParcel(in);
    }

    public MediaType getType() {
        return mType;
    }

    public void setType(MediaType type) {
        this.mType = type;
    }

    public String getAttributes() {
        return mAttributes;
    }

    public void setAttributes(String attributes) {
        this.mAttributes = attributes;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        this.mKey = key;
    }

    public long getLength() {
        return mLength;
    }

    public void setLength(long length) {
        this.mLength = length;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public String getFile() {
        return mFile;
    }

    public void setFile(String file) {
        this.mFile = file;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPreviewFile() {
        return mPreviewFile;
    }

    public void setPreviewFile(String previewFile) {
        this.mPreviewFile = previewFile;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public Calendar getCreatedOn() {
        return mCreatedOn;
    }

    public void setCreatedOn(Calendar createdOn) {
        this.mCreatedOn = createdOn;
    }

    public Calendar getUploadedOn() {
        return mUploadedOn;
    }

    public void setUploadedOn(Calendar uploadedOn) {
        this.mUploadedOn = uploadedOn;
    }

    public boolean isUploaded() {
        return mIsUploaded;
    }

    public void setUploaded(boolean isUploaded) {
        this.mIsUploaded = isUploaded;
    }

    public String getTime() {
        if (this.mTime == null) {
            mTime = TIME_FORMAT.format(this.mCreatedOn.getTime());
        }
        return this.mTime;
    }


    public Bitmap getPreviewImage(Context context, DatabaseAdapter dbAdapter) {
        // Decodes only once and only when a preview path is set; otherwise it returns the kept
        // bitmap, which may be null.
        if (mBitmap == null && !TextUtils.isEmpty(mPreviewFile)) {
            // A random UUID name gives each decode its own temporary file in the type's temp
            // folder.
            File decryptedPreviewImage = new File(FileUtils.getTempFilesFolder(context, this.mType), UUID.randomUUID().toString() + ".png");
            try {
                SecurityUtils.decrypt(dbAdapter, new File(mPreviewFile), decryptedPreviewImage, this.mKey);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // decodeFile returns null for data it cannot decode, and then the next call tries
                // again.
                mBitmap = BitmapFactory.decodeFile(decryptedPreviewImage.getAbsolutePath(), options);
            } catch (Exception ex) {
                Log.e(MediaVO.class.getSimpleName(), ex.getMessage(), ex);
                // Nothing is kept on failure, so a later call decrypts again.
                return null;
            } finally {
                // The decrypted copy is removed whether decoding succeeded or failed; only the
                // in-memory bitmap remains.
                if (decryptedPreviewImage.exists()) {
                    decryptedPreviewImage.delete();
                }
            }
        }
        return mBitmap;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mType.name());
        dest.writeString(mFile);
        dest.writeString(mPreviewFile);
        dest.writeString(mTitle);
        dest.writeString(mAttributes);
        dest.writeString(mKey);
        dest.writeLong(mLength);
        dest.writeLong(mCreatedOn.getTimeInMillis());
        // Boxed so that readFromParcel can read it back with readValue.
        dest.writeValue(Boolean.valueOf(mIsUploaded));
        if (mUploadedOn != null) {
            dest.writeLong(mUploadedOn.getTimeInMillis());
        } else {
            // -1 marks a missing upload time.
            dest.writeLong(-1);
        }
    }

    private void readFromParcel(Parcel source) {
        mId = source.readLong();
        mType = MediaType.valueOf(source.readString());
        mFile = source.readString();
        mPreviewFile = source.readString();
        mTitle = source.readString();
        mAttributes = source.readString();
        mKey = source.readString();
        mLength = source.readLong();
        mCreatedOn = Calendar.getInstance();
        mCreatedOn.setTimeInMillis(source.readLong());
        // Unboxes the Boolean written by writeValue.
        mIsUploaded = (Boolean) source.readValue(MediaVO.class.getClassLoader());
        long uploadTimeStamp = source.readLong();
        // Only positive timestamps restore an upload time, so -1 (or 0) leaves mUploadedOn null.
        if (uploadTimeStamp > 0) {
            mUploadedOn = Calendar.getInstance();
            mUploadedOn.setTimeInMillis(uploadTimeStamp);
        }
    }

    /**
     * Required by Parcelable; createFromParcel goes through the private constructor, which calls
     * readFromParcel.
     */
    public static final Parcelable.Creator<MediaVO> CREATOR = new Creator<MediaVO>() {

        @Override
        public MediaVO[] newArray(int size) {
            return new MediaVO[size];
        }

        @Override
        public MediaVO createFromParcel(Parcel source) {
            return new MediaVO(source);
        }
    };

}
