/*
 * Shows a screen with one finish button and passes its press to the host's
 * onPinCorrectButtonPressed. The callback comes from the host activity in onAttach, or is fetched
 * on first use.
 */
package nl.galmefen.reflectionlib.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.galmefen.reflectionlib.R;

public class PinCorrectFragment extends ReflectionBaseFragment {

	private PinCorrectCallback mListener;

	/**
	 * Only the main-menu flag goes into the arguments and no back button is requested. The base
	 * class therefore shows the menu icon when showMainMenu is true and hides the left button
	 * otherwise.
	 */
	public static PinCorrectFragment newInstance(boolean showMainMenu) {
		PinCorrectFragment fragment = new PinCorrectFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		args.putBoolean(ARG_SHOW_MAIN_MENU, showMainMenu);
		fragment.setTitle(R.string.pin_enter_title);
		return fragment;
	}

	public PinCorrectFragment() {
		// Required empty public constructor
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = getReflectionManager(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, R.layout.fragment_pin_correct);
		View finishButton = view.findViewById(R.id.pin_enter_finish_button);
		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getListener().onPinCorrectButtonPressed();
			}
		});

		return view;
	}

	/**
	 * Falls back to the activity's manager when onAttach has not set the callback; returns null
	 * while detached.
	 */
	private PinCorrectCallback getListener() {
		if (mListener == null && getActivity() != null) {
			mListener = getReflectionManager(getActivity());
		}
		return mListener;
	}

	public interface PinCorrectCallback extends ReflectionBaseFragment.AbstractBaseFragmentCallback {
		void onPinCorrectButtonPressed();
	}
}
