/*
 * Collects a five-character PIN in an EditText, while five dot images show how many characters
 * have been typed. The PinDialogMode from the arguments decides the label and which helper views
 * are shown. The fragment never changes the mode and hands it back, with the typed text, through
 * onPinDialogNextPage as soon as the fifth character arrives. Every text change goes through
 * calculateButtonsState, which redraws the dots and may call next. onResume clears the field, so
 * each return to the screen starts empty.
 */
package nl.galmefen.reflectionlib.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import nl.galmefen.reflectionlib.R;

public class PinEnterFragment extends ReflectionBaseFragment {

	/**
	 * The mode is stored by its enum name and read back with valueOf in onCreate; a name that
	 * matches no constant makes valueOf throw IllegalArgumentException.
	 */
	private static final String ARG_DIALOG_MODE = "PIN_CREATION";

	private PinEnterFragmentCallback mListener;

	private EditText mPinEnterEditText;
	private View.OnClickListener mPinClickListener;
	private PinDialogMode mPinDialogMode;
	private ImageView mPinImage1;
	private ImageView mPinImage2;
	private ImageView mPinImage3;
	private ImageView mPinImage4;
	private ImageView mPinImage5;

	/**
	 * Both old-PIN modes of the change flow get a back button; every other mode shows the
	 * main-menu button only when showMainMenu is set.
	 */
	public static PinEnterFragment newInstance(PinDialogMode pinDialogMode, boolean showMainMenu) {
		PinEnterFragment fragment = new PinEnterFragment();
		Bundle args = new Bundle();

		args.putString(ARG_DIALOG_MODE, pinDialogMode.name());

		if (PinDialogMode.CHANGE_PIN_OLD_PIN.equals(pinDialogMode) || PinDialogMode.CHANGE_PIN_OLD_PIN_WRONG.equals(pinDialogMode)) {
			args.putBoolean(ARG_SHOW_BACK_BUTTON, true);
		} else {
			args.putBoolean(ARG_SHOW_MAIN_MENU, showMainMenu);
		}

		fragment.setArguments(args);
		fragment.setTitle(R.string.pin_enter_title);
		return fragment;
	}

	public PinEnterFragment() {
		// Required empty public constructor
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = getReflectionManager(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mPinDialogMode = PinDialogMode.valueOf(getArguments().getString(ARG_DIALOG_MODE));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, R.layout.fragment_pin_enter);

		mPinEnterEditText = (EditText) view.findViewById(R.id.pin_enter_edit_text);
		View pinEnterDescriptionText = view.findViewById(R.id.pin_enter_description_text);
		View forgottenPin = view.findViewById(R.id.pin_enter_forgotten_pin);
		// In back-button mode this makes the base class call onMenuBackButtonPressed(false),
		// because this fragment does not override onBackButtonPressed.
		mBackButtonOpenMainMenu = false;

		mPinImage1 = (ImageView) view.findViewById(R.id.pin_1);
		mPinImage2 = (ImageView) view.findViewById(R.id.pin_2);
		mPinImage3 = (ImageView) view.findViewById(R.id.pin_3);
		mPinImage4 = (ImageView) view.findViewById(R.id.pin_4);
		mPinImage5 = (ImageView) view.findViewById(R.id.pin_5);

		// Tapping any dot moves focus to the EditText, so the row of dots works as the visible
		// input.
		mPinClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPinEnterEditText.requestFocus();
			}
		};

		mPinImage1.setOnClickListener(mPinClickListener);
		mPinImage2.setOnClickListener(mPinClickListener);
		mPinImage3.setOnClickListener(mPinClickListener);
		mPinImage4.setOnClickListener(mPinClickListener);
		mPinImage5.setOnClickListener(mPinClickListener);

		// Only afterTextChanged does anything; the other two methods are required by TextWatcher.
		mPinEnterEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				calculateButtonsState();
			}
		});

		forgottenPin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getListener().onPinDialogForgottenPin();
			}
		});

		// Masks screenLayout down to its size class. On small screens the keyboard is not opened
		// automatically; on all others the field gets focus and the keyboard is shown.
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		if (Configuration.SCREENLAYOUT_SIZE_SMALL != screenSize) {
			mPinEnterEditText.requestFocus();
			setKeyBoardVisible(true);
		}

		TextView label = (TextView) view.findViewById(R.id.pin_enter_label);

		// CONFIRM_DELETE_DATA and CONFIRM_DELETE_DATA_WRONG have no case, so in those modes the
		// label and both helper views keep their layout values. The new-PIN cases show the
		// description but leave the forgotten-PIN link as the layout sets it.
		switch (mPinDialogMode) {
			case ENTER_PIN:
				pinEnterDescriptionText.setVisibility(View.GONE);
				forgottenPin.setVisibility(View.VISIBLE);
				label.setText(R.string.pin_enter_enter_pin_label);
				break;
			case CHANGE_PIN_OLD_PIN:
				pinEnterDescriptionText.setVisibility(View.GONE);
				forgottenPin.setVisibility(View.VISIBLE);
				label.setText(R.string.pin_enter_enter_pin_label);
				break;
			case ENTER_PIN_WRONG:
			case CHANGE_PIN_OLD_PIN_WRONG:
				forgottenPin.setVisibility(View.VISIBLE);
				pinEnterDescriptionText.setVisibility(View.GONE);
				label.setText(R.string.pin_enter_enter_pin_wrong_label);
				break;
			case NEW_PIN_ENTER:
			case CHANGE_PIN_NEW_PIN:
				pinEnterDescriptionText.setVisibility(View.VISIBLE);
				label.setText(R.string.pin_enter_change_pin_label);
				break;
			case NEW_PIN_REPEAT:
			case CHANGE_PIN_NEW_PIN_REPEAT:
				pinEnterDescriptionText.setVisibility(View.VISIBLE);
				label.setText(R.string.pin_enter_repeate_pin_label);
				break;
			case CHANGE_PIN_NEW_PIN_WRONG:
				pinEnterDescriptionText.setVisibility(View.VISIBLE);
				label.setText(R.string.pin_enter_repeate_pin_wrong_label);
				break;
		}

		return view;
	}

	/**
	 * Reports the mode and the text only when at least five characters are present.
	 */
	private void next() {
		if (!isPinNotFilled()) {
			getListener().onPinDialogNextPage(mPinDialogMode, mPinEnterEditText.getText().toString());
		}
	}

	private PinEnterFragmentCallback getListener() {
		if (mListener == null && getActivity() != null) {
			mListener = getReflectionManager(getActivity());
		}
		return mListener;
	}

	private boolean isPinNotFilled() {
		return mPinEnterEditText.length() < 5;
	}

	/**
	 * Clears the field before the base class resumes, so a PIN from an earlier visit is neither
	 * shown nor submitted again; the explicit call then redraws the dots for the empty text.
	 */
	@Override
	public void onResume() {
		mPinEnterEditText.setText("");
		calculateButtonsState();
		super.onResume();
	}

	/**
	 * For example, "123" fills dots 1 to 3 and leaves 4 and 5 empty. next is called only when the
	 * length is exactly five, so a longer text does not trigger it again.
	 */
	private void calculateButtonsState() {
		String value = mPinEnterEditText.getText().toString();
		changeImage(mPinImage1, value, 1);
		changeImage(mPinImage2, value, 2);
		changeImage(mPinImage3, value, 3);
		changeImage(mPinImage4, value, 4);
		changeImage(mPinImage5, value, 5);

		if(value.length() == 5) {
			next();
		}
	}

	/**
	 * The dot at position index is filled once the text has at least index characters.
	 */
	private void changeImage(ImageView image, String value, int index) {
		if (value.length() < index) {
			image.setImageResource(R.drawable.dot_bar);
		} else {
			image.setImageResource(R.drawable.dot_bar_filled);
		}
	}

	/**
	 * Going back is refused only in NEW_PIN_ENTER and NEW_PIN_REPEAT; every other mode allows it.
	 */
	@Override
	public boolean canGoBack() {
		return PinDialogMode.NEW_PIN_ENTER != mPinDialogMode && PinDialogMode.NEW_PIN_REPEAT != mPinDialogMode;
	}

	public interface PinEnterFragmentCallback extends ReflectionBaseFragment.AbstractBaseFragmentCallback {
		void onPinDialogForgottenPin();

		/**
		 * Receives the mode this screen was created with and the five-character text that was
		 * entered.
		 */
		void onPinDialogNextPage(PinDialogMode pinDialogMode, String pin);
	}

	public enum PinDialogMode {
		ENTER_PIN,
		ENTER_PIN_WRONG,
		NEW_PIN_ENTER,
		NEW_PIN_REPEAT,
		CHANGE_PIN_OLD_PIN,
		CHANGE_PIN_OLD_PIN_WRONG,
		CHANGE_PIN_NEW_PIN,
		CHANGE_PIN_NEW_PIN_REPEAT,
		CHANGE_PIN_NEW_PIN_WRONG,

		CONFIRM_DELETE_DATA,
		CONFIRM_DELETE_DATA_WRONG
	}
}
