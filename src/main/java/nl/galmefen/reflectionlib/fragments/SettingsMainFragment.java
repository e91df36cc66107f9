/*
 * Shows the settings menu as three clickable rows: personal data, synchronisation and about. Each
 * row's click handler forwards to its own method on the callback, and the host decides what to
 * show next. The callback is fetched in onAttach. getListener fetches it again from the activity
 * if it is still null when a click arrives.
 */
package nl.galmefen.reflectionlib.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.galmefen.reflectionlib.R;

/**
 * A simple {@link Fragment} subclass. Use the {@link SettingsMainFragment#newInstance} factory
 * method to create an instance of this fragment.
 */
public class SettingsMainFragment extends ReflectionBaseFragment {

	public interface SettingsMainCallback extends AbstractBaseFragmentCallback {
		void onSettingsMainPersonalDataSelected();

		void onSettingsMainSynchronisationSelected();

		void onSettingsMainAboutSelected();
	}

	private SettingsMainCallback mListener;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 * 
	 * @return A new instance of fragment SettingsMainFragment.
	 */
	public static SettingsMainFragment newInstance() {
		SettingsMainFragment fragment = new SettingsMainFragment();
		Bundle args = new Bundle();
		// The back-button flag travels in the arguments bundle so it is still there after the
		// framework re-creates the fragment.
		args.putBoolean("SHOW_BACK_BUTTON", true);
		fragment.setArguments(args);
		fragment.setTitle(R.string.settings_main_title);
		return fragment;
	}

	public SettingsMainFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = getReflectionManager(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, R.layout.fragment_settings_main);

		// The layout must contain all three ids. A missing one makes findViewById return null, and
		// the setOnClickListener call below then throws.
		View personalData = view.findViewById(R.id.settings_main_personal_data);
		View synchronisation = view.findViewById(R.id.settings_main_synchronisation);
		View about = view.findViewById(R.id.settings_main_about);

		personalData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getListener().onSettingsMainPersonalDataSelected();
			}
		});

		synchronisation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getListener().onSettingsMainSynchronisationSelected();
			}
		});

		about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getListener().onSettingsMainAboutSelected();
			}
		});

		return view;
	}

	/**
	 * Fetches the callback lazily. It returns the cached listener, refetches it from the current
	 * activity when the cache is empty, and returns null only when the cache is empty and the
	 * fragment has no activity.
	 */
	private SettingsMainCallback getListener() {
		if (mListener == null && getActivity() != null)
			mListener = getReflectionManager(getActivity());
		return mListener;
	}

}
