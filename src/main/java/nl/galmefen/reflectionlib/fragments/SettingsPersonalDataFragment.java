/*
 * Shows the personal data screen, where the user can change the PIN, log in or log out.
 * onCreateView wires the three buttons and starts a background read of the stored login system and
 * user name, with a progress dialog shown while it runs. onResume asks LoginManager whether the
 * user is a guest and shows only the login button or only the logout button. Logout is confirmed
 * in a dialog, then clears the login through LoginManager and starts a task that removes media
 * files.
 */
package nl.galmefen.reflectionlib.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.galmefen.reflectionlib.R;
import nl.galmefen.reflectionlib.db.DatabaseAdapter;
import nl.galmefen.reflectionlib.task.RemoveAllMediaFilesTask;
import nl.galmefen.reflectionlib.utils.DialogCreator;
import nl.galmefen.reflectionlib.utils.LoginManager;
import nl.galmefen.reflectionlib.utils.ProgressDialog;

public class SettingsPersonalDataFragment extends ReflectionBaseFragment {

	public interface SettingsPersonalDataCallback extends AbstractBaseFragmentCallback {

		void onSettingsChangePin();

		void onSettingsLogin();
	}

	private SettingsPersonalDataCallback mListener;

	private View mLoginButton;

	private View mLogoutButton;

	/**
	 * Key of the login system entry in the database settings. loadData reads it with an empty
	 * string as the default.
	 */
	public static final String PREF_LOGIN_SYSTEM = "LOGIN_SYSTEM";

	/**
	 * Key of the user name entry in the database settings. It is also read with an empty string as
	 * the default.
	 */
	public static final String PREF_USERNAME = "USERNAME";

	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 *
	 * @return A new instance of fragment SettingsPersonalDataFragment.
	 */
	public static SettingsPersonalDataFragment newInstance() {
		SettingsPersonalDataFragment fragment = new SettingsPersonalDataFragment();
		Bundle args = new Bundle();
		args.putBoolean("SHOW_BACK_BUTTON", true);
		fragment.setArguments(args);
		fragment.setTitle(R.string.settings_personal_data_title);
		return fragment;
	}

	public SettingsPersonalDataFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = getReflectionManager(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view =
				super.onCreateView(inflater, container, R.layout.fragment_settings_personal_data);

		mLoginButton = view.findViewById(R.id.settings_persona_data_login_button);
		mLogoutButton = view.findViewById(R.id.settings_persona_data_logout_button);

		View changePinButton = view.findViewById(R.id.personal_data_change_pin);
		changePinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePin();
			}
		});

		mLogoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}
		});

		mLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		// Runs after the three listeners are attached, so the screen is already interactive while
		// the progress dialog is up.
		loadData();

		mBackButtonOpenMainMenu = false;

		return view;
	}

	@Override
	public void onResume() {
		LoginManager loginManager = new LoginManager(getActivity());
		if (loginManager.isGuestUser()) {
			mLoginButton.setVisibility(View.VISIBLE);
			mLogoutButton.setVisibility(View.GONE);
		} else {
			mLoginButton.setVisibility(View.GONE);
			mLogoutButton.setVisibility(View.VISIBLE);
		}
		super.onResume();
	}

	private void loadData() {
		// The two string fields belong to the task instance. doInBackground fills them on a worker
		// thread, and they are readable on the UI thread in onPostExecute.
		new AsyncTask<Void, Void, Void>() {
			private ProgressDialog dialog;
			public String mLoginSystemStr;
			public String mUserNameStr;

			@Override
			protected void onPreExecute() {
				// onPreExecute runs on the UI thread before the background work, so the dialog is
				// up before any database access starts.
				dialog = new ProgressDialog(getActivity());
				dialog.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Goes through getListener, so the callback is refetched from the activity if the
				// cached one is null.
				DatabaseAdapter db = SettingsPersonalDataFragment.this.getListener().getDatabase();

				mLoginSystemStr = db.getSettingValue(PREF_LOGIN_SYSTEM, "");
				mUserNameStr = db.getSettingValue(PREF_USERNAME, "");

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				// Cancels the dialog only if it was created and is still showing, so an already
				// dismissed dialog is left alone.
				if (dialog != null && dialog.isShowing())
					dialog.cancel();
			}
		}.execute();
	}

	private void login() {
		mListener.onSettingsLogin();
	}

	private void logout() {
		DialogCreator.createConfirmationDialog(getActivity(),
				R.string.settings_personal_data_confirm_logout_title,
				R.string.settings_personal_data_confirm_logout_text, R.string.button_yes,
				R.string.button_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog can outlive the fragment's attachment. The activity check
						// skips the logout and cleanup when there is no longer a context to build
						// LoginManager or the task from.
						if (getActivity() != null) {
							LoginManager loginManager = new LoginManager(getActivity());
							// Logs out against the database first, then starts media removal. The
							// removal task runs asynchronously after this handler returns.
							loginManager.logout(SettingsPersonalDataFragment.this.getListener().getDatabase());

							// remove all media files
							RemoveAllMediaFilesTask task =
									new RemoveAllMediaFilesTask(getActivity(),
											SettingsPersonalDataFragment.this.getListener(), true);
							task.execute();
						}
					}
				});
	}

	private void changePin() {
		getListener().onSettingsChangePin();
	}

	private SettingsPersonalDataCallback getListener() {
		if (mListener == null && getActivity() != null)
			mListener = getReflectionManager(getActivity());
		return mListener;
	}

}
