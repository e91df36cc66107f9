/*
 * doInBackground posts an authorization_code grant with the code from the constructor to the token
 * address and turns a 200 answer into a LoginInfo; any other answer or an exception leaves a text
 * in mErrorText and returns null. onPostExecute closes the dialog and then calls onSuccess or
 * onError depending on whether a LoginInfo came back. The static helpers build the client's Basic
 * header, post a form, and pull an error text out of an answer without needing a task instance.
 */
package nl.galmefen.reflectionlib.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nl.galmefen.reflectionlib.R;
import nl.galmefen.reflectionlib.model.LoginInfo;
import nl.galmefen.reflectionlib.utils.BackendApi;
import nl.galmefen.reflectionlib.utils.ProgressDialog;
import nl.galmefen.reflectionlib.utils.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exchanges the code of the login page's redirect for the OAuth tokens, behind a progress dialog.
 * The listener is called on the UI thread.
 */
public class OAuthTask extends AsyncTask<Void, Void, LoginInfo> {

	/**
	 * onPostExecute calls one of the two on the UI thread, after the dialog is closed.
	 */
	public interface IOAuthResponseListener {
		void onSuccess(LoginInfo loginInfo);

		void onError(String errorText);
	}

	private Context mContext;
	private String mCode;
	/**
	 * Passed on to the progress dialog (see ProgressDialog.hideBackground).
	 */
	private boolean mHideDialogBackground;
	private IOAuthResponseListener mListener;
	private ProgressDialog mDialog;
	/**
	 * Written in doInBackground only on the null path and read in onPostExecute, which runs after
	 * it.
	 */
	private String mErrorText;

	public OAuthTask(Context context, String code, boolean hideDialogBackground, IOAuthResponseListener listener) {
		mContext = context;
		mCode = code;
		mHideDialogBackground = hideDialogBackground;
		mListener = listener;
	}

	/**
	 * The client credentials for the Basic authorization header: Base64 of "id:secret".
	 */
	public static String getAuthorizationParam() {
		// Example: id "a" and secret "b" give "a:b", encoded as "YTpi".
		String credentials = BackendApi.getClientId() + ":" + BackendApi.getClientSecret();
		// NO_WRAP keeps the value on one line; Base64.DEFAULT ends it with a line break, which
		// does not belong in a header value.
		return Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
	}

	/**
	 * Posts the form to the token address with the client's Basic authorization header.
	 */
	static HttpResponse postToTokenUrl(List<NameValuePair> nameValuePairs) throws IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(BackendApi.getTokenUrl());
		httppost.setHeader("Authorization", "Basic " + getAuthorizationParam());
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		// A new DefaultHttpClient per call; the caller reads the returned entity.
		return httpclient.execute(httppost);
	}

	/**
	 * The error_description of a JSON error answer, or the default text when there is none.
	 */
	static String getErrorDescription(String answer, String defaultText) {
		try {
			// optString gives "" when the key is absent, so isEmpty covers both absent and empty;
			// an answer that is not JSON throws and falls back to the default.
			String description = new JSONObject(answer).optString("error_description");
			if (!TextUtils.isEmpty(description)) {
				return description;
			}
		} catch (JSONException e) {
			Log.e(OAuthTask.class.getSimpleName(), e.getMessage(), e);
		}
		return defaultText;
	}

	@Override
	protected void onPreExecute() {
		mDialog = new ProgressDialog(mContext, R.string.login_screen_loading_dialog_text);
		if (mHideDialogBackground) {
			mDialog.hideBackground();
		}
		mDialog.show();
	}

	@Override
	protected LoginInfo doInBackground(Void... params) {
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("grant_type", "authorization_code"));
			nameValuePairs.add(new BasicNameValuePair("code", mCode));
			// Must equal the redirect_uri of the authorization request that
			// BackendApi.getAuthenticationUrl builds.
			nameValuePairs.add(new BasicNameValuePair("redirect_uri", "http://fakeurl"));

			HttpResponse response = postToTokenUrl(nameValuePairs);
			// The body is read before the status check so an error answer's description is
			// available too.
			String input = Utils.convertStreamToString(response.getEntity().getContent());
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				JSONObject resultObj = new JSONObject(input);
				Calendar cal = Calendar.getInstance();
				// Expiry is now plus expires_in seconds; expires_in 3600 gives a time one hour
				// after the answer was handled.
				cal.add(Calendar.SECOND, resultObj.getInt("expires_in"));

				LoginInfo loginInfo = new LoginInfo();
				loginInfo.setAccessToken(resultObj.getString("access_token"));
				loginInfo.setRefreshToken(resultObj.getString("refresh_token"));
				// userName is optional; when absent it is stored as null.
				loginInfo.setUserName(resultObj.optString("userName", null));
				loginInfo.setExpiryTime(cal.getTimeInMillis());
				return loginInfo;
			}
			// Example: a 400 with {"error_description":"Invalid code"} gives "Invalid code";
			// without such JSON it gives the reason phrase, such as "Bad Request".
			mErrorText = getErrorDescription(input, response.getStatusLine().getReasonPhrase());
		} catch (Exception e) {
			Log.e(OAuthTask.class.getSimpleName(), e.getMessage(), e);
			// Also catches a 200 answer missing access_token, refresh_token or expires_in;
			// getMessage may be null, which then reaches onError.
			mErrorText = e.getMessage();
		}
		return null;
	}

	@Override
	protected void onPostExecute(LoginInfo loginInfo) {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.cancel();
		}
		if (loginInfo != null) {
			mListener.onSuccess(loginInfo);
		} else {
			mListener.onError(mErrorText);
		}
	}
}
