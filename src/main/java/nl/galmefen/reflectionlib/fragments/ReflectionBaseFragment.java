/*
 * Base class for the fragments here: it inflates the subclass layout and sets up a shared title
 * bar with a title, a left menu-or-back button and an optional right button. Title and
 * right-button settings are kept in fields, so a subclass can set them right after construction
 * and have them applied in onCreateView. Later changes to the right button are applied to the view
 * at once. Button presses, keyboard visibility and state saving are passed to a callback taken
 * from the host activity. The last requested keyboard state is applied again on every onResume.
 */
package nl.galmefen.reflectionlib.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import nl.galmefen.reflectionlib.IRefletionFragmentManagerActivity;
import nl.galmefen.reflectionlib.R;
import nl.galmefen.reflectionlib.ReflectionFragmentManager;
import nl.galmefen.reflectionlib.db.DatabaseAdapter;
import nl.galmefen.reflectionlib.model.MediaVO;

public class ReflectionBaseFragment extends BaseFragment {

	protected static final String ARG_SHOW_MAIN_MENU = "SHOW_MAIN_MENU";
	protected static final String ARG_SHOW_BACK_BUTTON = "SHOW_BACK_BUTTON";

	/**
	 * Static, so all instances share one callback; each onAttach and onViewStateRestored replaces
	 * it with the current activity's manager.
	 */
	private static AbstractBaseFragmentCallback mCallback;

	private boolean mIsBackMenuButton;
	private boolean mShowMenuButton;

	private TextView mTitle;
	private ImageView mMenuButton;
	private Button mRightTitleButton;

	private int mTitleResourceId;
	private int mTitleRightButtonText;
	private View.OnClickListener mTitleRightButtonOnClickListener;

	/**
	 * The value passed to onMenuBackButtonPressed when the left button is in back mode; subclasses
	 * set it to false.
	 */
	protected boolean mBackButtonOpenMainMenu = true;

	private boolean mIsKeyBoardVisible = false;

	/**
	 * Subclasses call this overload from their own onCreateView. A title or button-text id of 0
	 * counts as unset. The left button is hidden only when neither menu nor back was requested,
	 * and it gets the menu icon unless it is in back mode. Its clicks go through
	 * onBackButtonPressed so subclasses can override them.
	 */
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, int resourceId) {
		View view = inflater.inflate(resourceId, container , false);

		mTitle = (TextView) view.findViewById(R.id.title);
		if (mTitleResourceId > 0) {
			mTitle.setText(mTitleResourceId);
		}

		mMenuButton = (ImageView) view.findViewById(R.id.title_bar_menu_button);
		mRightTitleButton = (Button) view.findViewById(R.id.title_bar_right_button);

		if (mTitleRightButtonText > 0) {
			mRightTitleButton.setText(mTitleRightButtonText);
			mRightTitleButton.setVisibility(View.VISIBLE);
		}

		if (mTitleRightButtonOnClickListener != null) {
			mRightTitleButton.setOnClickListener(mTitleRightButtonOnClickListener);
		}

		if (!mShowMenuButton && ! mIsBackMenuButton) {
			mMenuButton.setVisibility(View.INVISIBLE);
		}

		if (!mIsBackMenuButton) {
			mMenuButton.setImageResource(R.drawable.menu_icon);
		}

		mMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackButtonPressed();
			}
		});

		return view;
	}

	protected void onBackButtonPressed() {
		if (!mIsBackMenuButton) {
			getCallback().onMenuButtonPressed();
		} else {
			getCallback().onMenuBackButtonPressed(mBackButtonOpenMainMenu);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mIsBackMenuButton = getArguments().getBoolean(ARG_SHOW_BACK_BUTTON, false);
			mShowMenuButton = getArguments().getBoolean(ARG_SHOW_MAIN_MENU, false);
		}
	}

	/**
	 * Only stored, so it takes effect only if called before onCreateView runs.
	 */
	protected void setTitle(int resourceId) {
		mTitleResourceId = resourceId;
	}

	protected void setRightButtonText(int resourceId) {
		mTitleRightButtonText = resourceId;
		if (mRightTitleButton != null) {
			mRightTitleButton.setText(resourceId);
		}
	}

	protected void setRightButtonOnClickListener(View.OnClickListener onClickListener) {
		mTitleRightButtonOnClickListener = onClickListener;
		if (mRightTitleButton != null) {
			mRightTitleButton.setOnClickListener(mTitleRightButtonOnClickListener);
		}
	}

	/**
	 * Does nothing while detached, not even record the flag; otherwise records the flag for
	 * onResume and applies it at once.
	 */
	protected void setKeyBoardVisible(boolean visible) {
		if (getActivity() != null) {
			this.mIsKeyBoardVisible = visible;
			if (mIsKeyBoardVisible) {
				getCallback().showKeyboard();
			} else {
				getCallback().hideKeyboard();
			}
		}
	}

	private AbstractBaseFragmentCallback getCallback() {
		if (mCallback == null && getActivity() != null) {
			mCallback = getReflectionManager(getActivity());
		}
		return mCallback;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mIsKeyBoardVisible) {
			getCallback().showKeyboard();
		} else {
			getCallback().hideKeyboard();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallback = getReflectionManager(activity);
	}

	/**
	 * Throws ClassCastException if the host activity does not implement
	 * IRefletionFragmentManagerActivity.
	 */
	protected ReflectionFragmentManager getReflectionManager(Activity activity) {
		return ((IRefletionFragmentManagerActivity) activity).getReflectionFragmentManager();
	}

	/**
	 * By default going back is allowed; subclasses return false to block it or to handle the
	 * navigation themselves.
	 */
	public boolean canGoBack() {
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets the host manager add its own state to the same bundle after the fragment's state.
		getCallback().onSaveInstanceState(outState);
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		// Refreshes the static callback from the current activity before passing on the restored
		// state, so a recreated activity's manager receives it.
		if (getActivity() != null) {
			mCallback = getReflectionManager(getActivity());
		}

		if (getCallback() != null) {
			getCallback().onViewStateRestored(savedInstanceState);
		}

		super.onViewStateRestored(savedInstanceState);
	}

	public interface AbstractBaseFragmentCallback extends MainMenuButtonCallback, DatabaseCommunication {
		void hideKeyboard();

		boolean hasFragmentsInBackStack();

		void showKeyboard();

		void onSaveInstanceState(Bundle outState);

		void onViewStateRestored(@Nullable Bundle savedInstanceState);

		void onMenuBackButtonPressed(boolean openMainMenu);

		void createCalendarEvent(MediaVO mediaVO);
	}

	public interface MainMenuButtonCallback {
		void onMenuButtonPressed();
	}

	public interface DatabaseCommunication {
		DatabaseAdapter getDatabase();
	}
}
