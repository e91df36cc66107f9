/*
 * Shows a web login page in a WebView and turns its OAuth redirect into a login for the host
 * activity. loadPage loads the authentication URL. On every page start, the WebViewClient injects
 * a script that sends the email field's value through the HTMLOUT bridge into mCurrentUser. A page
 * starting at the redirect prefix either hands its "code" parameter to login, which runs OAuthTask
 * and passes the result to the callback, or shows the error, wipes the session and reloads. Load
 * errors hide the WebView and register a connectivity receiver that reloads once a network
 * returns; mIsError and mIsConnected coordinate the client, the receiver and loadPage.
 */
package nl.galmefen.reflectionlib.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import nl.galmefen.reflectionlib.R;
import nl.galmefen.reflectionlib.model.LoginInfo;
import nl.galmefen.reflectionlib.task.OAuthTask;
import nl.galmefen.reflectionlib.utils.BackendApi;
import nl.galmefen.reflectionlib.utils.ProgressDialog;

/**
 * A simple {@link android.app.Fragment} subclass. Activities that load this fragment
 * must implement the {@link LoginFragmentCallback} interface to handle events.
 */
public class LoginFragment extends ReflectionBaseFragment {
    /**
     * Argument key for whether the guest account button is shown; newInstance writes it and
     * onCreate reads it.
     */
    private static final String ARG_SHOW_GUEST_ACCONT = "SHOW_GUEST_ACCOUNT";
    /**
     * Key under which mCurrentUser survives instance state saves.
     */
    private static final String ARG_USER_NAME = "USER_NAME";

    /**
     * Stays true when the fragment has no arguments.
     */
    private boolean mShowGuestAccount = true;

    private LoginFragmentCallback mListener;

    private WebView mWebView;
    private ConnectionChangeReceiver mConnectionChangeReceiver;
    /**
     * Set false by onReceivedError and back to true only by the receiver, so one outage triggers
     * one reload instead of one per connectivity broadcast.
     */
    private boolean mIsConnected = true;
    /**
     * Set by onReceivedError and cleared by every loadPage; while set, onPageFinished leaves the
     * no-connection view showing.
     */
    private boolean mIsError = false;
    private View mNoConnectionView;
    private String mCurrentUser;

    /**
     * Run at each page start; it passes the value of the element with id tssemail to
     * JavaScriptInterface.processFormData under the HTMLOUT name registered in onCreateView.
     */
    private final String jsInjectCode =
            " HTMLOUT.processFormData(document.getElementById('tssemail').value);";

    /**
     * The error flag is cleared first so the coming onPageFinished may show the WebView again.
     */
    private void loadPage() {
        mIsError = false;
        mWebView.loadUrl(BackendApi.getAuthenticationUrl());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // A new view loads the page again, and listens again if that load fails.
        stopListeningForNetworkChanges();
        super.onDestroyView();
    }

    /**
     * Also called after a successful login and when the guest account is chosen; the receiver is
     * unregistered only if held and then nulled, so a second call only stops loading.
     */
    private void stopListeningForNetworkChanges() {
        mWebView.stopLoading();
        if (mConnectionChangeReceiver != null) {
            getActivity().unregisterReceiver(mConnectionChangeReceiver);
            mConnectionChangeReceiver = null;
        }
    }

    /**
     * Single client for mWebView; it owns a progress dialog that lives from the first non-redirect
     * page start until the next onPageFinished.
     */
    private WebViewClient mWebClient = new WebViewClient() {
        private ProgressDialog mProgressDialog;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(LoginFragment.class.getSimpleName(), "WebViewClient.shouldOverrideUrl url=" + url);
            // Returning false lets the WebView load every URL itself, so redirects also pass
            // through onPageStarted.
            return false;
        }



        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Callbacks can arrive after the fragment has left its activity; the check skips them
            // then.
            if (getActivity() != null) {
                Log.d(LoginFragment.class.getSimpleName(), "WebViewClient.onPageStarted url=" + url);
                // Runs on every page start, so mCurrentUser holds the last non-empty email present
                // when a navigation begins.
                view.loadUrl("javascript:(function() {" + jsInjectCode + "})()");
                if (url.startsWith("http://fakeurl")) {
                    Uri newUrl = Uri.parse(url);
                    view.stopLoading();
                    changeWebViewVisibility(view, false);
                    if (newUrl.getQueryParameterNames().contains("code")) {
                        login(newUrl.getQueryParameter("code"));
                    }
                    else {
                        Toast.makeText(getActivity(), newUrl.getQueryParameter("error_description"), Toast.LENGTH_LONG).show();
                        // Cookies, history and cache are wiped so the reloaded authentication page
                        // starts a new session instead of reusing the previous one.
                        CookieSyncManager.createInstance(getActivity());
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.removeAllCookie();
                        view.clearHistory();
                        view.clearCache(true);
                        loadPage();
                    }
                } else {
                    // At most one dialog at a time; pages started within the same load reuse it.
                    if (mProgressDialog == null) {
                        mProgressDialog = new ProgressDialog(getActivity(), R.string.login_screen_loading_dialog_text);
                        mProgressDialog.show();
                    }
                }
            }
        }

        // Switches the WebView and the no-connection view as a pair, so exactly one of them is
        // visible.
        private void changeWebViewVisibility(WebView view, boolean isVisible) {
            if (getActivity() != null) {
                if (isVisible) {
                    view.setVisibility(View.VISIBLE);
                    mNoConnectionView.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.GONE);
                    mNoConnectionView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (getActivity() != null) {
                Log.d(LoginFragment.class.getSimpleName(), "WebViewClient.onPageFinished url=" + url);
                super.onPageFinished(view, url);
                // After an error, the finish event of the failed load must not reveal the WebView
                // over the no-connection view.
                if (!mIsError) {
                    changeWebViewVisibility(mWebView, true);
                }
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                    mProgressDialog = null;
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (getActivity() != null) {
                Log.d(LoginFragment.class.getSimpleName(), "WebViewClient.onReceiveError url=" + failingUrl + "; errorCode: " + errorCode + "; description: " + description);
                // Records both the error and the disconnected state before listening, so
                // ConnectionChangeReceiver reloads the page once a network is up.
                mWebView.stopLoading();
                super.onReceivedError(view, errorCode, description, failingUrl);
                mIsError = true;
                changeWebViewVisibility(mWebView, false);
                mIsConnected = false;
                listenForNetworkStateChanges();
            }
        }

        // Reuses the existing receiver object if there is one and registers it with the activity
        // for connectivity broadcasts.
        private void listenForNetworkStateChanges() {
            if (mConnectionChangeReceiver == null) {
                mConnectionChangeReceiver = new ConnectionChangeReceiver();
            }
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            getActivity().registerReceiver(mConnectionChangeReceiver, intentFilter);
        }
    };

    /**
     * Exchanges the authorization code through OAuthTask. On success the user name captured from
     * the form is added to the LoginInfo before it reaches the callback, and network listening
     * stops; on error only a toast appears and the WebView stays hidden.
     */
    private void login(String code) {
        OAuthTask task = new OAuthTask(getActivity(), code, false, new OAuthTask.IOAuthResponseListener() {
            @Override
            public void onSuccess(LoginInfo loginInfo) {
                if (getListener() != null) {
                    loginInfo.setUserName(mCurrentUser);
                    getListener().login(loginInfo);

                }
                stopListeningForNetworkChanges();
            }


            @Override
            public void onError(String errorText) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), errorText, Toast.LENGTH_LONG).show();
                }
            }
        });
        task.execute();
    }

    private class ConnectionChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.d(LoginFragment.class.getSimpleName(), "ConnectionChangeReceiver.onReceive");
            if (getActivity() != null) {
                ConnectivityManager conMngr = (ConnectivityManager) getActivity()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (conMngr != null) {
                    NetworkInfo wifi = conMngr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo mobile = conMngr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    // Reloads only when an error left mIsConnected false, the WebView exists and
                    // wifi or mobile reports connected; setting the flag first turns later
                    // broadcasts into no-ops.
                    if (!mIsConnected && mWebView != null && ((wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected()))) {
                        mIsConnected = true;
                        loadPage();
                    }
                }
            }
        }
    }

    /**
     * Stores the guest flag; when guests are hidden it also stores SHOW_BACK_BUTTON as true.
     */
    public static LoginFragment newInstance(boolean showGuestAccount) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_GUEST_ACCONT, showGuestAccount);

        if (!showGuestAccount) {
            args.putBoolean("SHOW_BACK_BUTTON", true);
        }

        fragment.setArguments(args);
        fragment.setTitle(R.string.login_screen_title);
        return fragment;
    }

    /**
     * Registered as HTMLOUT; methods annotated with JavascriptInterface are called by the WebView
     * on a background thread, not the UI thread.
     */
    class JavaScriptInterface {

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void processFormData(String username) {
            // Empty values are ignored, so a blank field on a later page does not erase a name
            // already captured.
            if (!TextUtils.isEmpty(username)) {
                // save current user name
                mCurrentUser = username;
            }
        }
    }

    public LoginFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mShowGuestAccount = getArguments().getBoolean(ARG_SHOW_GUEST_ACCONT);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The callback is whatever getReflectionManager returns for the host activity.
        mListener = getReflectionManager(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, R.layout.fragment_login);
        mWebView = (WebView)view.findViewById(R.id.login_web_view);
        mNoConnectionView = view.findViewById(R.id.login_no_connection_view);
        View refreshButton = view.findViewById(R.id.login_no_connection_refresh);
        // JavaScript and the HTMLOUT bridge are set up before loadPage below, so the capture
        // script can call back from the first page.
        mWebView.setWebViewClient(mWebClient);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new JavaScriptInterface(), "HTMLOUT");
        View useGuestAccount = view.findViewById(R.id.login_create_new_account);

        // Choosing the guest account hands control to the host and stops any pending reconnect
        // reload.
        useGuestAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().onCreateGuestAccount();
                stopListeningForNetworkChanges();
            }
        });
        // Retry from the no-connection view reloads at once without waiting for a connectivity
        // broadcast.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPage();
            }
        });
        loadPage();
        if (mShowGuestAccount) {
            useGuestAccount.setVisibility(View.VISIBLE);
        }
        else {
            useGuestAccount.setVisibility(View.GONE);
        }
        // Set false for this screen; the field belongs to ReflectionBaseFragment.
        mBackButtonOpenMainMenu = false;
        return view;
    }

    /**
     * Returns the cached callback, or resolves it again from the current activity when missing;
     * returns null while detached.
     */
    private LoginFragmentCallback getListener() {
        if (mListener == null && getActivity() != null) {
            mListener = getReflectionManager(getActivity());
        }
        return mListener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the captured user name across recreation, so a login that finishes afterwards
        // still carries it.
        outState.putString(ARG_USER_NAME, mCurrentUser);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Yields null when no name was saved.
            mCurrentUser = savedInstanceState.getString(ARG_USER_NAME, null);
        }
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface LoginFragmentCallback extends ReflectionBaseFragment.AbstractBaseFragmentCallback {
        /**
         * Receives the OAuth result with the captured user name already set.
         */
        void login(LoginInfo loginInfo);
        /**
         * Called when the guest account button is pressed.
         */
        void onCreateGuestAccount();
    }

}
