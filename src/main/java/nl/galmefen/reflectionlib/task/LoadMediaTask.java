/*
 * Loads the media items of one type from the database on a background thread behind a progress
 * dialog, and decodes each item's preview there so the bitmap is already kept on the MediaVO when
 * the list reaches the UI. The callback gets the list on the UI thread; doInBackground returns
 * true, so the success branch runs.
 */
package nl.galmefen.reflectionlib.task;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import nl.galmefen.reflectionlib.db.DatabaseAdapter;
import nl.galmefen.reflectionlib.fragments.ReflectionBaseFragment;
import nl.galmefen.reflectionlib.model.MediaVO;
import nl.galmefen.reflectionlib.utils.ProgressDialog;

public class LoadMediaTask extends AsyncTask<Void, Void, Boolean> {

	private Context mContext;
	private LoadMediaTaskCallback mCallback;
    private ProgressDialog mProgressDialog;
	private MediaVO.MediaType mType;
	private ReflectionBaseFragment.DatabaseCommunication mDatabaseCommunication;
	/**
	 * Filled in doInBackground and handed to the callback as is; an AsyncTask instance runs only
	 * once, so the list is not cleared first.
	 */
	private List<MediaVO> mediaList = new ArrayList<MediaVO>();

	public LoadMediaTask(Context mContext, ReflectionBaseFragment.DatabaseCommunication databaseCommunication, MediaVO.MediaType mType, LoadMediaTaskCallback callback) {
		this.mContext = mContext;
		this.mDatabaseCommunication = databaseCommunication;
		this.mType = mType;
		this.mCallback = callback;
	}

	@Override
	protected void onPreExecute() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.show();
    }

	@Override
	protected Boolean doInBackground(Void... params) {
		DatabaseAdapter database = this.mDatabaseCommunication.getDatabase();
		this.mediaList.addAll(database.getMediaFiles(this.mType));

		for (MediaVO media : this.mediaList) {
			// The return value is ignored; the call fills each MediaVO's bitmap off the UI thread,
			// and items with no preview or a failed decode keep a null bitmap.
			media.getPreviewImage(mContext, database);
		}

		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        if (result) {
            this.mCallback.onSuccess(this.mediaList);
        } else {
            this.mCallback.onError();
        }
	}

	public interface LoadMediaTaskCallback {
		void onSuccess(List<MediaVO> mediaList);
		void onError();
	}
}
