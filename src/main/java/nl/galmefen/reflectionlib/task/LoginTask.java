package nl.galmefen.reflectionlib.task;

import android.os.AsyncTask;

public class LoginTask extends AsyncTask<Void, Void, Void> {
	
	/**
	 * Both methods would be called from onPostExecute, which runs them on the UI thread.
	 */
	public interface LoginListener {
		void onSuccess(String token);
		void onError(String title);
	}
	
	private LoginListener mListener;
	private String mSystem;
	private String mUsername;
	private String mPassword;

	public LoginTask(String system, String username, String password, LoginListener listener) {
		this.mSystem = system;
		this.mUsername = username;
		this.mPassword = password;
		this.mListener = listener;		
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}
	
	@Override
	protected void onPostExecute(Void aVoid) {
		mListener.onSuccess("access_token");
	}
}
