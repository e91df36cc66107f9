/*
 * Shows a static about screen. The factory stores a back-button flag in the arguments and sets the
 * title. onAttach fetches the callback from the reflection manager. onCreateView inflates the
 * layout through the base class and renders an HTML string resource into its single text view.
 */
package nl.galmefen.reflectionlib.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nl.galmefen.reflectionlib.R;

public class SettingsAboutFragment extends ReflectionBaseFragment {

	public interface SettingsAboutCallback extends AbstractBaseFragmentCallback {
	}

	private SettingsAboutCallback mListener;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 *
	 * @return A new instance of fragment SettingsAboutFragment.
	 */
	public static SettingsAboutFragment newInstance() {
		SettingsAboutFragment fragment = new SettingsAboutFragment();
		Bundle args = new Bundle();
		// The flag goes into the arguments bundle because the framework restores that bundle when
		// it re-creates the fragment.
		args.putBoolean("SHOW_BACK_BUTTON", true);
		fragment.setArguments(args);
		fragment.setTitle(R.string.settings_about_title);
		return fragment;
	}

	public SettingsAboutFragment() {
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

		View view = super.onCreateView(inflater, container, R.layout.fragment_settings_about);

		TextView textVew = (TextView) view.findViewById(R.id.settings_about_text);
		// Html.fromHtml turns markup in the resource into styled spans, so tags show as formatting
		// rather than as literal text.
		textVew.setText(Html.fromHtml(getActivity().getString(R.string.settings_about_text)));

		mBackButtonOpenMainMenu = false;

		return view;
	}

}
