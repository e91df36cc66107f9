/*
 * Runs AudioRecorderUtil.save on a background thread while a progress dialog is shown, then
 * dismisses the dialog and gives the returned duration to the listener on the UI thread.
 */
package nl.galmefen.reflectionlib.task;

import android.content.Context;
import android.os.AsyncTask;

import nl.galmefen.reflectionlib.utils.AudioRecorderUtil;
import nl.galmefen.reflectionlib.utils.ProgressDialog;

public class AudioEncodingTask extends AsyncTask<Void, Void, Void> {

    public interface AudioEncodingTaskListener {
        void onSuccess(long duration);
    }

    private Context mContext;
    private AudioEncodingTaskListener mListener;
    /**
     * Set by doInBackground before onPostExecute reads it.
     */
    private long mDuration;
    private String mFileName;
    private ProgressDialog mProgressDialog;
    private AudioRecorderUtil mAudioRecorderUtil;

    public AudioEncodingTask(Context context, AudioRecorderUtil audioRecorderUtil, String fileName, AudioEncodingTaskListener audioEncodingTaskListener) {
        mContext = context;
        mListener = audioEncodingTaskListener;
        mAudioRecorderUtil = audioRecorderUtil;
        mFileName = fileName;
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        mDuration = mAudioRecorderUtil.save(mFileName);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Runs after the dialog is gone; the listener gets whatever save returned, with no success
        // check here.
        mListener.onSuccess(mDuration);
    }
}
