/*
 * Shows the terms and conditions with a checkbox and an accept button. The factory stores the
 * show-main-menu choice and a back-button flag in the arguments. Accepting is allowed only while
 * the checkbox is ticked. Otherwise a long toast explains the error and nothing is reported. Once
 * ticked, onTermsAccepted is called on the callback.
 */
package nl.galmefen.reflectionlib.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import nl.galmefen.reflectionlib.R;

/**
 * Fragment that gives the user the terms and conditions
 */
public class TermsAndConditionsFragment extends ReflectionBaseFragment {

	public interface TermsAndConditionsFragmentCallback extends AbstractBaseFragmentCallback {

		void onTermsAccepted();
	}

	private TermsAndConditionsFragmentCallback mListener;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment TermsAndConditionsFragment.
	 */
	public static TermsAndConditionsFragment newInstance(boolean showMainMenu) {
		TermsAndConditionsFragment fragment = new TermsAndConditionsFragment();
		Bundle args = new Bundle();
		// The caller's choice is stored in the arguments, which the framework restores when it
		// re-creates the fragment.
		args.putBoolean("SHOW_MAIN_MENU", showMainMenu);
		args.putBoolean("SHOW_BACK_BUTTON", true);
		fragment.setArguments(args);
		fragment.setTitle(R.string.terms_and_conditions_title);
		return fragment;
	}

	public TermsAndConditionsFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
		}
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
				super.onCreateView(inflater, container, R.layout.fragment_terms_and_conditions);

		// Declared final so the anonymous click listener below can capture it.
		final CheckBox checkBox =
				(CheckBox) view.findViewById(R.id.terms_and_conditions_checkbox);

		TextView termsAndConditionsText =
				(TextView) view.findViewById(R.id.terms_and_conditions_text);

		Button acceptButton = (Button) view.findViewById(R.id.terms_and_conditions_accept_button);

		mBackButtonOpenMainMenu = false;

		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The check is made at click time, so unticking after a first tap blocks later
				// accepts again. The toast is skipped when there is no activity to show it in.
				if (!checkBox.isChecked()) {
					if (getActivity() != null)
						Toast.makeText(
								getActivity(),
								R.string.terms_and_conditions_accept_terms_checkbox_not_checked_error,
								Toast.LENGTH_LONG).show();
					return;
				}
				// getListener refetches the callback from the activity if the cached one is null.
				getListener().onTermsAccepted();
			}
		});

		// Fills the text with the same HTML string resource that the about screen renders, parsed
		// into styled text.
		termsAndConditionsText
				.setText(Html.fromHtml(getString(R.string.settings_about_text)));

		return view;
	}

	/**
	 * Returns the cached callback, or refetches it from the current activity when the cache is
	 * empty, and otherwise returns null.
	 */
	private TermsAndConditionsFragmentCallback getListener() {
		if (mListener == null && getActivity() != null)
			mListener = getReflectionManager(getActivity());
		return mListener;
	}

}
