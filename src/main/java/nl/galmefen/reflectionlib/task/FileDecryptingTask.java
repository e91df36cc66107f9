/*
 * Runs SecurityUtils.decrypt off the UI thread while a ProgressDialog is shown, and only when it
 * succeeds starts a viewer activity on the decrypted copy. The dialog is created in onPreExecute
 * and closed in onPostExecute, both on the UI thread, so doInBackground only sees the
 * constructor's fields.
 */
package nl.galmefen.reflectionlib.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;

import nl.galmefen.reflectionlib.db.DatabaseAdapter;
import nl.galmefen.reflectionlib.utils.ProgressDialog;
import nl.galmefen.reflectionlib.utils.SecurityUtils;

/**
 * Decrypts a media file into a copy behind a progress dialog, then opens the copy in a viewer for
 * its mime type, which may read it through the app's FileProvider.
 */
public class FileDecryptingTask extends AsyncTask<Void, Void, Boolean> {

	private Context mContext;
	private DatabaseAdapter mDatabase;
	private File mInputFile;
	private File mOutputFile;
	private String mMimeType;
	private String mKey;
	private ProgressDialog mDialog;

	public FileDecryptingTask(Context context, DatabaseAdapter database, File inputFile, File outputFile, String mimeType, String key) {
		mContext = context;
		mDatabase = database;
		mInputFile = inputFile;
		mOutputFile = outputFile;
		mMimeType = mimeType;
		mKey = key;
	}

	@Override
	protected void onPreExecute() {
		mDialog = new ProgressDialog(mContext);
		mDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			// Decrypt throws on a wrong key or a bad input file, so reaching true means the output
			// file is complete.
			SecurityUtils.decrypt(mDatabase, mInputFile, mOutputFile, mKey);
			return true;
		} catch (Exception e) {
			Log.e(FileDecryptingTask.class.getSimpleName(), e.getMessage(), e);
			// Removes the partly written output so no half-decrypted copy is left behind for a
			// viewer.
			mOutputFile.delete();
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// mDialog is set in onPreExecute; the isShowing check skips a dialog that is already
		// closed.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.cancel();
		}
		if (result) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The authority is the package name plus ".fileprovider" and must match the
			// FileProvider declared for the app, otherwise getUriForFile throws.
			intent.setDataAndType(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", mOutputFile), mMimeType);
			// Lets the receiving viewer read the content URI, which it could not open otherwise.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			mContext.startActivity(intent);
		}
	}
}
