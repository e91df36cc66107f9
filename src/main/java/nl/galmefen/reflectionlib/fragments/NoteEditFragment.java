/*
 * Shows one note from a MediaVO with its creation date and an icon for whether it is synced, and
 * lets the user switch between a read-only view and an editable text field. The right title button
 * does two jobs. Outside edit mode it enters edit mode; inside edit mode it runs save(true), which
 * checks the text, updates the MediaVO and writes it through the host's database on a background
 * task before reporting back. The calendar button calls save(false), so an edited note is stored
 * before a calendar event is requested. The edit flag comes from the arguments in onCreate and can
 * be overridden by saved state in onViewStateRestored. switchEditMode pushes every change of the
 * flag to the views.
 */
package nl.galmefen.reflectionlib.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import nl.galmefen.reflectionlib.R;
import nl.galmefen.reflectionlib.db.DatabaseAdapter;
import nl.galmefen.reflectionlib.model.MediaVO;
import nl.galmefen.reflectionlib.utils.DialogCreator;
import nl.galmefen.reflectionlib.utils.ProgressDialog;

public class NoteEditFragment extends ReflectionBaseFragment {

	/**
	 * Prints the full weekday name, the day of the month, the full month name and a four-digit
	 * year, using the default locale in effect when the class is loaded.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEEE d MMMM yyyy");
	private static final String ARG_MEDIA = "MEDIA";
	private static final String ARG_IN_EDIT_MODE = "IN_EDIT_MODE";

	/**
	 * Host callback, set in onAttach and fetched again by getListener if it is still null.
	 */
	private NoteEditFragmentCallback mListener;

	private TextView mDate;
	private EditText mNoteEdit;
	private View mCalendar;
	private TextView mNoteView;

	/**
	 * The note being shown; save changes this same object and then passes it to the database and
	 * to the callbacks.
	 */
	private MediaVO mMediaVO;
	/**
	 * True while the EditText is shown; it decides the right button's label, whether the keyboard
	 * is shown and whether leaving asks for confirmation.
	 */
	private boolean mInEditMode;
	private View mNoteViewContainer;

	/**
	 * Returns the cached callback, or fetches it from the activity when it was never set; returns
	 * null when detached with nothing cached.
	 */
	private NoteEditFragmentCallback getListener() {
		if (mListener == null && getActivity() != null) {
			mListener = getReflectionManager(getActivity());
		}
		return mListener;
	}

	/**
	 * Puts the note and the starting mode into the arguments and always asks for the back button.
	 * Title and button text go to instance fields instead, and switchEditMode corrects the button
	 * label once the view exists.
	 */
	public static NoteEditFragment newInstance(MediaVO mediaVO, boolean inEditMode) {
		NoteEditFragment fragment = new NoteEditFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_MEDIA, mediaVO);
		args.putBoolean(ARG_IN_EDIT_MODE, inEditMode);
		args.putBoolean(ARG_SHOW_BACK_BUTTON, true);
		fragment.setArguments(args);
		fragment.setTitle(R.string.note_edit_title);
		fragment.setRightButtonText(R.string.note_edit_save_button);
		return fragment;
	}

	public NoteEditFragment() {
		// Required empty public constructor
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = getReflectionManager(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, R.layout.fragment_note_edit);

		mDate = (TextView) view.findViewById(R.id.note_edit_date_text);
		mNoteEdit = (EditText) view.findViewById(R.id.note_edit);
		mNoteView = (TextView) view.findViewById(R.id.note_view);
		mNoteViewContainer = view.findViewById(R.id.note_view_container);
		mCalendar = view.findViewById(R.id.note_edit_calendar);

		// Relies on onCreate having found arguments, because mMediaVO is used here without a null
		// check.
		mDate.setText(DATE_FORMAT.format(mMediaVO.getCreatedOn().getTime()));
		mNoteEdit.setText(mMediaVO.getTitle());
		mNoteView.setText(mMediaVO.getTitle());

		// The icon follows the uploaded flag at the time the view is built; save clears that flag
		// but does not swap the icon.
		Drawable syncStateDrawable;
		if (mMediaVO.isUploaded()) {
			syncStateDrawable = getActivity().getResources().getDrawable(R.drawable.file_synched);
		} else {
			syncStateDrawable = getActivity().getResources().getDrawable(R.drawable.file_notsynched);
		}
		mDate.setCompoundDrawablesWithIntrinsicBounds(syncStateDrawable, null, null, null);

		// Applies the mode from the arguments; after recreation, onViewStateRestored runs later
		// and applies the saved mode again.
		switchEditMode();

		setRightButtonOnClickListener(mSaveButtonListener);

		mCalendar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The short-circuit means save never runs outside edit mode. In edit mode an empty
				// note makes save show its toast and return false, so no event is requested. save
				// returns true as soon as the background write has started, so createCalendarEvent
				// runs before that write has finished.
				if (!mInEditMode || ( mInEditMode && save(false))) {
					mListener.createCalendarEvent(mMediaVO);
				}
			}
		});

		return view;
	}

	/**
	 * Brings the keyboard, the right button label and the visible view in line with mInEditMode;
	 * call it after every change of the flag.
	 */
	private void switchEditMode() {
		setKeyBoardVisible(mInEditMode);

		if (mInEditMode) {
			setRightButtonText(R.string.note_edit_save_button);
			mNoteEdit.setVisibility(View.VISIBLE);
			mNoteViewContainer.setVisibility(View.GONE);
			mNoteEdit.requestFocus();
		} else {
			setRightButtonText(R.string.note_edit_edit_button);
			mNoteEdit.setVisibility(View.GONE);
			mNoteViewContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBackButtonOpenMainMenu = false;

		if (getArguments() != null) {
			mMediaVO = getArguments().getParcelable(ARG_MEDIA);
			mInEditMode = getArguments().getBoolean(ARG_IN_EDIT_MODE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved under the same key as the argument, so onViewStateRestored can use containsKey to
		// tell a real restored value from none.
		outState.putBoolean(ARG_IN_EDIT_MODE, mInEditMode);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// A brand-new instance gets a null bundle, so the value read from the arguments in
		// onCreate stays in place.
		if (savedInstanceState != null && savedInstanceState.containsKey(ARG_IN_EDIT_MODE)) {
			mInEditMode = savedInstanceState.getBoolean(ARG_IN_EDIT_MODE);
			switchEditMode();
		}
	}

	/**
	 * If the text is empty, shows a toast and returns false without touching the note. Otherwise
	 * sets the title, resets createdOn to now, marks the note as not uploaded and starts an
	 * AsyncTask. The task shows a progress dialog on the UI thread, calls saveMedia off it, then
	 * closes the dialog and, when goToNextScreen is true, calls onNoteSavedPressed.
	 */
	private boolean save(final boolean goToNextScreen) {
		boolean saved = false;
		String noteText = mNoteEdit.getText().toString();

		if (TextUtils.isEmpty(noteText)) {
			Toast.makeText(getActivity(), R.string.note_edit_text_is_empty_error, Toast.LENGTH_LONG).show();
		} else {
			saved = true;
			mMediaVO.setTitle(noteText);
			mMediaVO.setCreatedOn(Calendar.getInstance());
			mMediaVO.setUploaded(false);

			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

				public ProgressDialog mDialog;

				@Override
				protected void onPreExecute() {
					mDialog = new ProgressDialog(getActivity());
					mDialog.show();
				}

				@Override
				protected Void doInBackground(Void... params) {
					DatabaseAdapter db = getListener().getDatabase();
					db.saveMedia(mMediaVO);
					return null;
				}

				@Override
				protected void onPostExecute(Void aVoid) {
					// Cancels the dialog only if it is still showing.
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.cancel();
					}

					if (goToNextScreen) {
						getListener().onNoteSavedPressed(mMediaVO);
					}
				}
			};
			task.execute();
		}

		return saved;
	}

	/**
	 * Outside edit mode a press only switches to edit mode; presses in edit mode save the note and
	 * move to the next screen.
	 */
	private View.OnClickListener mSaveButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mInEditMode) {
				save(true);
			} else {
				mInEditMode = true;
				switchEditMode();
			}
		}
	};

	/**
	 * Always returns false, so the caller does not go back by itself. This fragment calls
	 * onMenuBackButtonPressed(false) directly when not editing. When editing, that call is made
	 * only from the listener given to the confirmation dialog.
	 */
	@Override
	public boolean canGoBack() {
		if (mInEditMode) {
			DialogCreator.createConfirmationDialog(getActivity(), R.string.note_edit_exit_confirmation_title,
					R.string.note_edit_exit_confirmation_text, R.string.button_yes, R.string.button_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getListener().onMenuBackButtonPressed(false);
						}
					});
		}  else {
			getListener().onMenuBackButtonPressed(false);
		}
		return false;
	}

	/**
	 * Sends the title bar's back button through the confirmation logic of canGoBack instead of the
	 * base class behaviour.
	 */
	@Override
	protected void onBackButtonPressed() {
		canGoBack();
	}

	/**
	 * Adds the notice sent once a save started from the right title button has completed.
	 */
	public interface NoteEditFragmentCallback extends ReflectionBaseFragment.AbstractBaseFragmentCallback {
		void onNoteSavedPressed(MediaVO medialVO);
	}

}
