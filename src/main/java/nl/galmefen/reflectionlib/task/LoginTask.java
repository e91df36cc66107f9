/*
 * Requests an OAuth access token with the password grant on a background thread, sending system,
 * username and password through OAuthTask.postToTokenUrl. On HTTP 200 the access_token field of
 * the JSON body becomes the token. Otherwise the error text comes from
 * OAuthTask.getErrorDescription, with the reason phrase as its second argument, and any exception
 * supplies its message instead. onPostExecute reports the token if one was set, or else the error
 * text.
 */
package nl.galmefen.reflectionlib.task;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import nl.galmefen.reflectionlib.utils.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<Void, Void, Void> {
	
	/**
	 * Both methods are called from onPostExecute, which runs them on the UI thread.
	 */
	public interface LoginListener {
		void onSuccess(String token);
		void onError(String title);
	}
	
	private LoginListener mListener;
	private String mSystem;
	private String mUsername;
	private String mPassword;
	private String mToken;
	/**
	 * Stays null after success; on failure it may still be null when an exception has no message.
	 */
	private String mErrorText;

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
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("grant_type", "password"));
			nameValuePairs.add(new BasicNameValuePair("username", mUsername));
			nameValuePairs.add(new BasicNameValuePair("password", mPassword));
			nameValuePairs.add(new BasicNameValuePair("system", mSystem));

			HttpResponse response = OAuthTask.postToTokenUrl(nameValuePairs);
			String input = Utils.convertStreamToString(response.getEntity().getContent());
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				mToken = new JSONObject(input).getString("access_token");
			} else {
				mErrorText = OAuthTask.getErrorDescription(input, response.getStatusLine().getReasonPhrase());
			}
		} catch (Exception e) {
			Log.e(LoginTask.class.getSimpleName(), e.getMessage(), e);
			// Also covers a 200 reply whose body lacks access_token, since getString then throws a
			// JSONException.
			mErrorText = e.getMessage();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void aVoid) {
		if (mToken != null) {
			mListener.onSuccess(mToken);
		} else {
			mListener.onError(mErrorText);
		}
	}
}
