/*
 * Copies one file to another path on a background thread behind a progress dialog, then reports
 * success or failure through the callback on the UI thread. An IOException from the copy becomes a
 * false result; other exceptions are not caught here.
 */
package nl.galmefen.reflectionlib.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import nl.galmefen.reflectionlib.R;
import nl.galmefen.reflectionlib.utils.FileUtils;
import nl.galmefen.reflectionlib.utils.ProgressDialog;

public class FileCopyTask extends AsyncTask<Void, Void, Boolean> {
	
	private Context mContext;
	private IFileCopyTaskCallback mCallback;
	private String mSourceFile;
	private String mTargetFile;
	private ProgressDialog mDialog;
	
	public FileCopyTask(Context context, String sourceFile, String targetFile, IFileCopyTaskCallback callback) {
		mContext = context;
		mSourceFile = sourceFile;
		mTargetFile = targetFile;
		mCallback = callback;
	}
	
	@Override
	protected void onPreExecute() {
		// Shows the file-save progress message, with the dialog background hidden.
		mDialog = new ProgressDialog(mContext, R.string.message_file_save_progress_text);
		mDialog.hideBackground();
		mDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean isSuccess;
		try {
			FileUtils.copyFile(mSourceFile, mTargetFile);
			isSuccess = true;
		} catch (IOException e) {
			Log.e(FileCopyTask.class.getSimpleName(), e.getMessage(), e);
			isSuccess = false;
		}
		return isSuccess;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.cancel();
		}
		// result is true only when copyFile returned without an IOException.
		if (result) {
			mCallback.onFileCopySuccess();
		} else {
			mCallback.onFileCopyError();
		}
	}

	public interface IFileCopyTaskCallback {
		void onFileCopySuccess();
		void onFileCopyError();
	}

}
