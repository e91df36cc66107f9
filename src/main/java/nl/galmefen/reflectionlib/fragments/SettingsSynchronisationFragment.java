/*
 * Edits three single-choice settings: when to remove data, which network to synchronise over, and
 * how often to notify. Each group is a set of TextViews whose choice is stored as an enum name in
 * the default SharedPreferences. A click writes and commits the new name, then redraws that group
 * so only the chosen row carries a check mark. Save re-creates the notify and remove-data alarms
 * and then tells the callback. A separate button asks for confirmation before handing data removal
 * to the callback.
 */
package nl.galmefen.reflectionlib.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nl.galmefen.reflectionlib.AlarmManagerHelper;
import nl.galmefen.reflectionlib.R;
import nl.galmefen.reflectionlib.utils.DialogCreator;

/**
 * Fragment that shows the synchronisation settings
 */
public class SettingsSynchronisationFragment extends ReflectionBaseFragment {

	public interface SettingsSynchronisationCallback extends AbstractBaseFragmentCallback {
		void onSavedSettings();

		void removeAllData();
	}

	private SettingsSynchronisationCallback mListener;

	private TextView mRemoveTwoWeeks;

	private TextView mRemoveThreeMonths;

	private TextView mRemoveOneMonth;

	private View mRemoveAllDataButton;

	private TextView mRemoveOnSynchronisation;

	private TextView mSynchroniseOverWifiOnly;

	private TextView mSynchroniseOverWifiAndMobileNetwork;

	private TextView mNotificationsOff;

	private TextView mNotificationsEveryWeek;

	private TextView mNotificationsEveryTwoWeeks;

	/**
	 * Check mark shown at the right of the selected row. It is loaded in onCreateView before the
	 * three update methods first run.
	 */
	private Drawable mSelectedDrawable;

	/**
	 * Maps the clicked view's id to a notification period name. If the id matches none of the
	 * three, nothing is put, but the commit and the redraw still run and show the stored value
	 * unchanged.
	 */
	private final View.OnClickListener mNotificationChangedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SharedPreferences prefs =
					PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor editor = prefs.edit();
			if (v.getId() == R.id.notifications_switched_off) {
				editor.putString("NOTIFICATION_PERIOD",
						AlarmManagerHelper.NotificationPeriod.NEVER.name());
			} else if (v.getId() == R.id.notifications_every_week) {
				editor.putString("NOTIFICATION_PERIOD",
						AlarmManagerHelper.NotificationPeriod.EVERY_WEEK.name());
			} else if (v.getId() == R.id.notifications_every_2_weeks) {
				editor.putString("NOTIFICATION_PERIOD",
						AlarmManagerHelper.NotificationPeriod.EVERY_TWO_WEEKS.name());
			}
			// commit writes synchronously, so the update below reads the value just stored.
			editor.commit();
			updateSelectedNotifications();
		}
	};

	/**
	 * Clears the icon on all three rows first, so a previously selected row loses its check. The
	 * icon is then set on the one row matching the stored period.
	 */
	private void updateSelectedNotifications() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		mNotificationsOff.setCompoundDrawables(null, null, null, null);
		mNotificationsEveryWeek.setCompoundDrawables(null, null, null, null);
		mNotificationsEveryTwoWeeks.setCompoundDrawables(null, null, null, null);

		TextView selectedView = null;
		// An absent key falls back to NEVER. For example, a stored "EVERY_WEEK" parses to
		// EVERY_WEEK and selects the every-week row. valueOf throws IllegalArgumentException for a
		// string that is not a constant name.
		AlarmManagerHelper.NotificationPeriod period =
				AlarmManagerHelper.NotificationPeriod.valueOf(prefs.getString(
						"NOTIFICATION_PERIOD",
						AlarmManagerHelper.NotificationPeriod.NEVER.name()));

		switch (period) {
		case EVERY_TWO_WEEKS:
			selectedView = mNotificationsEveryTwoWeeks;
			break;
		case EVERY_WEEK:
			selectedView = mNotificationsEveryWeek;
			break;
		case NEVER:
			selectedView = mNotificationsOff;
			break;
		}
		// The intrinsic-bounds variant sizes the drawable from its own dimensions. Plain
		// setCompoundDrawables would need bounds set beforehand. The third argument places the
		// drawable on the right.
		selectedView.setCompoundDrawablesWithIntrinsicBounds(null, null, mSelectedDrawable, null);
	}

	/**
	 * Stores the network choice under the same literal key that updateSelectedSynchronisationType
	 * reads back, so the two strings must match.
	 */
	private final View.OnClickListener mSynchronisationTypeChangedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SharedPreferences prefs =
					PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor editor = prefs.edit();
			if (v.getId() == R.id.synchronise_over_wifi_only) {
				editor.putString("SYNCHRONISATION_TYPE",
						AlarmManagerHelper.SynchronisationType.WIFI_ONLY.name());
			} else if (v.getId() == R.id.synchronise_over_wifi_and_mobile_network) {
				editor.putString("SYNCHRONISATION_TYPE",
						AlarmManagerHelper.SynchronisationType.WIFI_AND_MOBILE.name());
			}
			editor.commit();
			updateSelectedSynchronisationType();
		}
	};

	private void updateSelectedSynchronisationType() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		mSynchroniseOverWifiOnly.setCompoundDrawables(null, null, null, null);
		mSynchroniseOverWifiAndMobileNetwork.setCompoundDrawables(null, null, null, null);

		TextView selectedView = null;
		// An absent key defaults to WIFI_ONLY, so the wifi-only row is checked on first use.
		AlarmManagerHelper.SynchronisationType synchronisationType =
				AlarmManagerHelper.SynchronisationType.valueOf(prefs.getString(
						"SYNCHRONISATION_TYPE",
						AlarmManagerHelper.SynchronisationType.WIFI_ONLY.name()));

		switch (synchronisationType) {
		case WIFI_AND_MOBILE:
			selectedView = mSynchroniseOverWifiAndMobileNetwork;
			break;
		case WIFI_ONLY:
			selectedView = mSynchroniseOverWifiOnly;
			break;
		}
		selectedView.setCompoundDrawablesWithIntrinsicBounds(null, null, mSelectedDrawable, null);
	}

	/**
	 * Stores one of four removal periods. An id outside the four leaves the stored value as it
	 * was.
	 */
	private final View.OnClickListener mRemoveDataChangedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SharedPreferences prefs =
					PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor editor = prefs.edit();
			if (v.getId() == R.id.remove_data_on_synchronisation) {
				editor.putString("REMOVE_DATA_PERIOD",
						AlarmManagerHelper.RemoveDataPeriod.ON_SYNCHRONISATION.name());
			} else if (v.getId() == R.id.remove_data_every_2_weeks) {
				editor.putString("REMOVE_DATA_PERIOD",
						AlarmManagerHelper.RemoveDataPeriod.EVERY_TWO_WEEKS.name());
			} else if (v.getId() == R.id.remove_data_every_month) {
				editor.putString("REMOVE_DATA_PERIOD",
						AlarmManagerHelper.RemoveDataPeriod.EVERY_MONTH.name());
			} else if (v.getId() == R.id.remove_data_every_3_months) {
				editor.putString("REMOVE_DATA_PERIOD",
						AlarmManagerHelper.RemoveDataPeriod.EVERY_THREE_MONTHS.name());
			}
			editor.commit();
			updateSelectedRemoveData();

		}
	};

	private void updateSelectedRemoveData() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		mRemoveOneMonth.setCompoundDrawables(null, null, null, null);
		mRemoveOnSynchronisation.setCompoundDrawables(null, null, null, null);
		mRemoveThreeMonths.setCompoundDrawables(null, null, null, null);
		mRemoveTwoWeeks.setCompoundDrawables(null, null, null, null);

		TextView selectedView = null;
		// An absent key defaults to EVERY_TWO_WEEKS. For example, with nothing stored the
		// two-weeks row gets the check mark.
		AlarmManagerHelper.RemoveDataPeriod period =
				AlarmManagerHelper.RemoveDataPeriod.valueOf(prefs.getString(
						"REMOVE_DATA_PERIOD",
						AlarmManagerHelper.RemoveDataPeriod.EVERY_TWO_WEEKS.name()));

		switch (period) {
		case EVERY_TWO_WEEKS:
			selectedView = mRemoveTwoWeeks;
			break;
		case EVERY_MONTH:
			selectedView = mRemoveOneMonth;
			break;
		case EVERY_THREE_MONTHS:
			selectedView = mRemoveThreeMonths;
			break;
		case ON_SYNCHRONISATION:
			selectedView = mRemoveOnSynchronisation;
			break;
		}
		selectedView.setCompoundDrawablesWithIntrinsicBounds(null, null, mSelectedDrawable, null);
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 *
	 * @return A new instance of fragment SettingsSynchronisationFragment.
	 */
	public static SettingsSynchronisationFragment newInstance() {
		SettingsSynchronisationFragment fragment = new SettingsSynchronisationFragment();
		Bundle args = new Bundle();
		args.putBoolean("SHOW_BACK_BUTTON", true);
		fragment.setArguments(args);
		fragment.setTitle(R.string.settings_synchronisation_title);
		return fragment;
	}

	public SettingsSynchronisationFragment() {
		// Required empty public constructor
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = getReflectionManager(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Loaded before inflation and before the update calls below, which attach it to the
		// selected rows.
		mSelectedDrawable = getResources().getDrawable(R.drawable.check);

		View view =
				super.onCreateView(inflater, container, R.layout.fragment_settings_synchronisation);

		mRemoveTwoWeeks = (TextView) view.findViewById(R.id.remove_data_every_2_weeks);
		mRemoveThreeMonths = (TextView) view.findViewById(R.id.remove_data_every_3_months);
		mRemoveOneMonth = (TextView) view.findViewById(R.id.remove_data_every_month);
		mRemoveOnSynchronisation = (TextView) view.findViewById(R.id.remove_data_on_synchronisation);
		mRemoveTwoWeeks.setOnClickListener(mRemoveDataChangedListener);
		mRemoveThreeMonths.setOnClickListener(mRemoveDataChangedListener);
		mRemoveOneMonth.setOnClickListener(mRemoveDataChangedListener);
		mRemoveOnSynchronisation.setOnClickListener(mRemoveDataChangedListener);

		// This button writes no preference. It only opens the confirmation in removeAllData.
		mRemoveAllDataButton = view.findViewById(R.id.remove_all_data_now);
		mRemoveAllDataButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeAllData();
			}
		});

		mSynchroniseOverWifiOnly = (TextView) view.findViewById(R.id.synchronise_over_wifi_only);
		mSynchroniseOverWifiAndMobileNetwork =
				(TextView) view.findViewById(R.id.synchronise_over_wifi_and_mobile_network);
		mSynchroniseOverWifiOnly.setOnClickListener(mSynchronisationTypeChangedListener);
		mSynchroniseOverWifiAndMobileNetwork.setOnClickListener(mSynchronisationTypeChangedListener);

		mNotificationsOff = (TextView) view.findViewById(R.id.notifications_switched_off);
		mNotificationsEveryWeek = (TextView) view.findViewById(R.id.notifications_every_week);
		mNotificationsEveryTwoWeeks = (TextView) view.findViewById(R.id.notifications_every_2_weeks);
		mNotificationsOff.setOnClickListener(mNotificationChangedListener);
		mNotificationsEveryWeek.setOnClickListener(mNotificationChangedListener);
		mNotificationsEveryTwoWeeks.setOnClickListener(mNotificationChangedListener);

		View saveButton = view.findViewById(R.id.save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		// Draws the initial selection of every group from the stored preferences. This runs after
		// all TextView fields are assigned, because the update methods dereference them.
		updateSelectedRemoveData();
		updateSelectedNotifications();
		updateSelectedSynchronisationType();

		mBackButtonOpenMainMenu = false;

		return view;
	}

	/**
	 * Choices are already committed on each click. Save only re-creates the two alarms, passing
	 * true for both, and then reports to the callback through the cached listener.
	 */
	private void save() {
		// update alarm manager tasks
		AlarmManagerHelper.createAlarm(getActivity(), AlarmManagerHelper.AlarmType.NOTIFY_USER, true);
		AlarmManagerHelper.createAlarm(getActivity(), AlarmManagerHelper.AlarmType.REMOVE_DATA, true);

		mListener.onSavedSettings();
	}

	private void removeAllData() {
		DialogCreator.createConfirmationDialog(getActivity(),
				R.string.settings_synchronisation_delete_all_data_title,
				R.string.settings_synchronisation_delete_all_data_text, R.string.button_yes,
				R.string.button_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Uses getListener and a null check because the confirmation may be
						// answered after the fragment has lost its activity.
						SettingsSynchronisationCallback _listener = getListener();
						if (_listener != null)
							_listener.removeAllData();
					}
				});

	}

	/**
	 * Returns the cached callback, or refetches it from the current activity when the cache is
	 * empty. It returns null only if neither is available.
	 */
	private SettingsSynchronisationCallback getListener() {
		if (mListener == null && getActivity() != null)
			mListener = getReflectionManager(getActivity());
		return mListener;
	}

}
