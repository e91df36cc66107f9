package nl.galmefen.reflectionlib.task;

import android.content.Context;
import android.os.AsyncTask;

import nl.galmefen.reflectionlib.fragments.ReflectionBaseFragment;
import nl.galmefen.reflectionlib.utils.FileUtils;
import nl.galmefen.reflectionlib.utils.ProgressDialog;

/**
 * Removes every media item, files and records, off the UI thread.
 */
public class RemoveAllMediaFilesTask extends AsyncTask<Void, Void, Void> {

	private Context mContext;
	private ReflectionBaseFragment.DatabaseCommunication mDatabaseCommunication;
	/**
	 * True when the user waits on the current screen for the removal (logout); the other callers
	 * move on to another screen straight away.
	 */
	private boolean mShowProgressDialog;
	private ProgressDialog mDialog;

	public RemoveAllMediaFilesTask(Context context, ReflectionBaseFragment.DatabaseCommunication databaseCommunication, boolean showProgressDialog) {
		mContext = context;
		mDatabaseCommunication = databaseCommunication;
		mShowProgressDialog = showProgressDialog;
	}

	@Override
	protected void onPreExecute() {
		if (mShowProgressDialog) {
			mDialog = new ProgressDialog(mContext);
			mDialog.show();
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		FileUtils.removeAllMediaFiles(mDatabaseCommunication.getDatabase());
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.cancel();
		}
	}
}
