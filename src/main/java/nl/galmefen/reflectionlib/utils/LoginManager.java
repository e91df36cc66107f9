/*
 * Keeps session and lock state across two stores. Default SharedPreferences hold the login and
 * guest flags, accepted terms, the PIN hash and the generated key halves. OAuth tokens, expiry and
 * user name are settings in DatabaseAdapter. saveLoginInformaion writes both stores after a login
 * or refresh, and logout clears both. requestNewAccessToken posts the stored refresh token to the
 * backend and stores the returned tokens through saveLoginInformaion. A 400 reply triggers logout
 * instead. PINs are stored and compared as SecurityUtils.md5 hashes.
 */
package nl.galmefen.reflectionlib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import nl.galmefen.reflectionlib.db.DatabaseAdapter;
import nl.galmefen.reflectionlib.model.LoginInfo;
import nl.galmefen.reflectionlib.task.OAuthTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginManager {
    //Shared preferences and settings keys
    public static final String PREF_OAUTH_ACCESS_TOKEN = "OAUTH_ACCESS_TOKEN";
    public static final String PREF_OAUTH_REFRESH_TOKEN = "OAUTH_REFRESH_TOKEN";
    public static final String PREF_CURRENT_USER = "CURRENT_USER";
    public static final String PREF_OAUTH_EXPIRES = "OAUTH_EXPIRES";
    /**
     * IS_LOGGED_IN, USE_GUEST_ACCOUNT, ACCEPTED_TERMS, the two key halves and PIN are
     * SharedPreferences keys. The OAUTH and CURRENT_USER names above are DatabaseAdapter setting
     * keys.
     */
    private static final String PREF_IS_LOGGED_IN = "IS_LOGGED_IN";
    public static final String PREF_USE_GUEST_ACCOUNT = "USE_GUEST_ACCOUNT";
    private static final String PREF_ACCEPTED_TERMS = "ACCEPTED_TERMS";
    private static final String PREF_ENCRYPTION_KEY = "ECRYPTED_KEY";
    private static final String PREF_ENCRYPTION_KEY2 = "KEY2";
    private static final String PREF_PIN = "PIN";

    /**
     * Used only to reach the default SharedPreferences.
     */
    private Context mContext;

    public LoginManager(Context context) {
        mContext = context;
    }

    /**
     * Checks whether either flag key is present, regardless of its stored value.
     * saveLoginInformaion writes USE_GUEST_ACCOUNT as false, and that still counts as logged in;
     * only logout removes both keys.
     */
    public boolean isLoggedIn() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.contains(PREF_USE_GUEST_ACCOUNT) || preferences.contains(PREF_IS_LOGGED_IN);
    }

    public boolean isGuestUser() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getBoolean(PREF_USE_GUEST_ACCOUNT, false);
    }

    /**
     * On first use, generates two strings of three concatenated UUIDs (108 characters each),
     * stores them and uses them directly. Later calls read the stored halves back, so every call
     * returns the same key1 + key2 + fixed suffix. Clearing preferences or changing the suffix
     * yields a different key.
     */
    public String getDBKey() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String key1;
        String key2;
        if (!sharedPreferences.contains(PREF_ENCRYPTION_KEY)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            key1 = UUID.randomUUID().toString() + UUID.randomUUID().toString() + UUID.randomUUID().toString();
            key2 = UUID.randomUUID().toString() + UUID.randomUUID().toString() + UUID.randomUUID().toString();
            editor.putString(PREF_ENCRYPTION_KEY, key1);
            editor.putString(PREF_ENCRYPTION_KEY2, key2);
            // apply writes in the background, but this call's result comes from the local
            // variables, so it does not wait for the write.
            editor.apply();
        } else {
            key1 = sharedPreferences.getString(PREF_ENCRYPTION_KEY, "");
            key2 = sharedPreferences.getString(PREF_ENCRYPTION_KEY2, "");
        }

        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(key1);
        keyBuilder.append(key2);
        keyBuilder.append("DB_KEY_SALT_PLACEHOLDER");

        return keyBuilder.toString();
    }

    /**
     * Stores tokens, user name and expiry (epoch milliseconds as a string) as database settings.
     * It then sets the logged-in flag and clears guest mode, and commits synchronously so the
     * flags are on disk before returning.
     */
    public void saveLoginInformaion(DatabaseAdapter db, LoginInfo loginInfo) {
        db.setSettingValue(LoginManager.PREF_OAUTH_ACCESS_TOKEN, loginInfo.getAccessToken());
        db.setSettingValue(LoginManager.PREF_OAUTH_REFRESH_TOKEN, loginInfo.getRefreshToken());
        db.setSettingValue(LoginManager.PREF_CURRENT_USER, loginInfo.getUserName());
        db.setSettingValue(LoginManager.PREF_OAUTH_EXPIRES, String.valueOf(loginInfo.getExpiryTime()));

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_IS_LOGGED_IN, true);
        editor.putBoolean(PREF_USE_GUEST_ACCOUNT, false);
        editor.commit();
    }

    public String getCurrentUser(DatabaseAdapter db) {
        return db.getSettingValue(PREF_CURRENT_USER, null);
    }

    public String getAccessToken(DatabaseAdapter db) {
        return db.getSettingValue(PREF_OAUTH_ACCESS_TOKEN, null);
    }

    /**
     * Removes both flag keys first so isLoggedIn turns false, then deletes the four token and user
     * settings from the database.
     */
    public void logout(DatabaseAdapter db) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(PREF_IS_LOGGED_IN);
        editor.remove(PREF_USE_GUEST_ACCOUNT);
        editor.commit();

        db.removeSettings(PREF_OAUTH_ACCESS_TOKEN);
        db.removeSettings(PREF_OAUTH_REFRESH_TOKEN);
        db.removeSettings(PREF_OAUTH_EXPIRES);
        db.removeSettings(PREF_CURRENT_USER);
    }

    public boolean isPinConfigured() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.contains(PREF_PIN);
    }

    /**
     * Throws for null or empty input; otherwise compares the MD5 hash of the given PIN with the
     * stored hash.
     */
    public boolean isPinCorrect(String pin) {
        if (TextUtils.isEmpty(pin)) {
            throw new IllegalArgumentException("PIN value can not be null");
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String pinValue = preferences.getString(PREF_PIN, "");

        String hashedPin = SecurityUtils.md5(pin);
        return hashedPin.equals(pinValue);
    }

    /**
     * Only for the first PIN: throws if one is already stored, so a PIN can only be replaced
     * through changePin or removePin.
     */
    public void setPin(String pin) {
        if (TextUtils.isEmpty(pin)) {
            throw new IllegalArgumentException("PIN value can not be null");
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        if (preferences.contains(PREF_PIN)) {
            throw new IllegalStateException("PIN value already exists. Please use change pin");
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_PIN, SecurityUtils.md5(pin));
        editor.apply();
    }

    /**
     * Requires both values to be non-empty and the old PIN to match through isPinCorrect, then
     * overwrites the stored hash without the existence check that setPin makes.
     */
    public void changePin(String oldPin, String newPin) {
        if (TextUtils.isEmpty(oldPin)) {
            throw new IllegalArgumentException("Old PIN value can not be null");
        }
        if (TextUtils.isEmpty(newPin)) {
            throw new IllegalArgumentException("New PIN value can not be null");
        }
        if (!isPinCorrect(oldPin)) {
            throw new IllegalArgumentException("Old PIN value is not correct");
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_PIN, SecurityUtils.md5(newPin));
        editor.apply();
    }

    /**
     * Commits synchronously; afterwards isPinConfigured returns false and setPin is allowed again.
     */
    public void removePin() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(PREF_PIN);
        editor.commit();
    }

    public boolean isAcceptedTerms() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getBoolean(PREF_ACCEPTED_TERMS, false);
    }

    public void setAcceptedTerms() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_ACCEPTED_TERMS, true);
        editor.apply();
    }

    /**
     * Also makes isLoggedIn true, because the guest key becomes present.
     */
    public void setUseGuestAccount() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_USE_GUEST_ACCOUNT, true);
        editor.apply();
    }

    /**
     * Performs a blocking network call. Returns true only for a 200 reply whose JSON has
     * access_token; the user name is carried over from the stored setting. A 400 logs the user out
     * and returns false. Other statuses, a 200 without access_token, JSON errors such as a missing
     * refresh_token, and network failures return false, with exceptions logged.
     */
    public boolean requestNewAccessToken(DatabaseAdapter dbAdapter) {
        try {
            String url = BackendApi.getTokenUrl();
            PreferenceManager.getDefaultSharedPreferences(mContext);

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            httppost.setHeader("Authorization", "Basic " + OAuthTask.getAuthorizationParam());

            // Refresh-token grant form: grant type, redirect URI and the refresh token read from
            // the database settings.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("grant_type", "refresh_token"));
            nameValuePairs.add(new BasicNameValuePair("redirect_uri", "http://fakeurl"));
            nameValuePairs.add(new BasicNameValuePair("refresh_token", dbAdapter.getSettingValue(LoginManager.PREF_OAUTH_REFRESH_TOKEN, null)));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));


            HttpResponse response = httpclient.execute(httppost);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                String input = Utils.convertStreamToString(response.getEntity().getContent());

                JSONObject resultObj = new JSONObject(input);
                if (resultObj.has("access_token")) {
                    String accessToken = resultObj.getString("access_token");
                    String refreshToken = resultObj.getString("refresh_token");
                    int expiresIn = resultObj.getInt("expires_in");
                    Calendar cal = Calendar.getInstance();
                    // Expiry is the current time plus expires_in seconds; expires_in 3600 stores a
                    // time one hour ahead, in milliseconds.
                    cal.add(Calendar.SECOND, expiresIn);

                    LoginInfo loginInfo = new LoginInfo();
                    loginInfo.setAccessToken(accessToken);
                    loginInfo.setRefreshToken(refreshToken);
                    loginInfo.setUserName(getCurrentUser(dbAdapter));
                    loginInfo.setExpiryTime(cal.getTimeInMillis());

                    saveLoginInformaion(dbAdapter, loginInfo);
                    return true;
                }
                return false;
            } else if (statusCode == HttpStatus.SC_BAD_REQUEST) {
                logout(dbAdapter);
            }
        } catch (Exception e) {
            Log.e(OAuthTask.class.getSimpleName(), e.getMessage(), e);
        }
        return false;
    }
}
