/*
 * Stores a newly captured media item encrypted and records it in the database, on a background
 * thread behind a progress dialog. It builds a UUID-named target in the type's storage folder,
 * makes a preview image for videos and photos, creates a random key, encrypts the main file and
 * any preview with that key, and saves the item, whose id is then set on the given MediaVO. The
 * unencrypted preview is deleted once it has been encrypted. Any exception makes the callback's
 * onError run.
 */
package nl.galmefen.reflectionlib.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.UUID;

import nl.galmefen.reflectionlib.db.DatabaseAdapter;
import nl.galmefen.reflectionlib.model.MediaVO;
import nl.galmefen.reflectionlib.utils.FileUtils;
import nl.galmefen.reflectionlib.utils.ProgressDialog;
import nl.galmefen.reflectionlib.utils.SecurityUtils;

public class FileSaveTask extends AsyncTask<Void, Void, Boolean> {


    public interface FileSaveTaskCallback {
        void onSuccess();

        void onError();
    }

    private MediaVO mMedia;
    private FileSaveTaskCallback mCallback;
    private DatabaseAdapter mDatabase;
    private Context mContext;
    ProgressDialog mProgressDialog;

    public FileSaveTask(Context context, DatabaseAdapter database, MediaVO media, FileSaveTaskCallback callback) {
        this.mContext = context;
        this.mDatabase = database;
        this.mMedia = media;
        this.mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean isSuccess = true;

        File fileStorageFolder = FileUtils.getFileStorageFolder(mContext, mMedia.getType());
        // The extension follows the type, e.g. an audio item becomes <uuid>.wav; a NOTE gets no
        // extension.
        String savedFileName = fileStorageFolder.getAbsolutePath() + "/" + UUID.randomUUID().toString();
        if (MediaVO.MediaType.AUDIO.equals(mMedia.getType())) {
            savedFileName = savedFileName + ".wav";
        } else if (MediaVO.MediaType.VIDEO.equals(mMedia.getType())) {
            savedFileName = savedFileName + ".mp4";
        } else if (MediaVO.MediaType.PHOTO.equals(mMedia.getType())) {
            savedFileName = savedFileName + ".jpg";
        }

        try {
            File inputFile = new File(mMedia.getFile());
            if (mMedia.getType().equals(MediaVO.MediaType.VIDEO)) {
                // Both generators return the path of an unencrypted preview, which is encrypted
                // and removed further down.
                mMedia.setPreviewFile(FileUtils.generateVideoPreviewImage(mContext, inputFile));
            } else if (mMedia.getType().equals(MediaVO.MediaType.PHOTO)) {
                mMedia.setPreviewFile(FileUtils.generateImagePreview(mContext, inputFile));
            }

            // Each item gets its own random UUID key, set on the MediaVO before saveMedia so that
            // later decryption can read it through getKey.
            String password = UUID.randomUUID().toString();
            mMedia.setKey(password);


            SecurityUtils.encrypt(mDatabase, inputFile, new File(savedFileName), password);
            // From here getFile points at the encrypted copy, not the input.
            mMedia.setFile(savedFileName);

            if (!TextUtils.isEmpty(mMedia.getPreviewFile())) {
                // The preview gets its own UUID name in the same folder and is encrypted with the
                // same key as the main file.
                File savedPreviewFile = new File(fileStorageFolder, UUID.randomUUID().toString() + ".png");
                File previewFile = new File(mMedia.getPreviewFile());
                SecurityUtils.encrypt(mDatabase, previewFile, savedPreviewFile, password);
                previewFile.delete();
                mMedia.setPreviewFile(savedPreviewFile.getAbsolutePath());
            }

            long id = mDatabase.saveMedia(mMedia);
            mMedia.setId(id);
            // The plaintext input is deleted only after the record with its key has been saved.
            inputFile.delete();
        } catch (Exception ex) {
            Log.e(this.getClass().getSimpleName(), ex.getMessage(), ex);
            isSuccess = false;
        }
        return isSuccess;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (result) {
            mCallback.onSuccess();
        } else {
            mCallback.onError();
        }
    }
}
