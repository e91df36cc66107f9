/*
 * Lets the user edit personal settings (first and last name, email, a default group and a
 * salutation) and log in, log out or change the PIN. Current values are read from MainActivity in
 * onAttach and put into the edit fields in onCreateView, and onStart rebuilds the group and
 * salutation rows as one-choice checkbox lists. A group or salutation choice is written back to
 * MainActivity as soon as a row is tapped, while names and email are written in onStop. Login,
 * logout and the PIN change go through a SettingsPersonalDataCallback taken from the activity's
 * ReflectionFragmentManager.
 */
package nl.galmefen.KNMG.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.galmefen.KNMG.MainActivity;
import nl.galmefen.KNMG.R;
import nl.galmefen.KNMG.custom.OswaldText;
import nl.galmefen.KNMG.models.Group;
import nl.galmefen.reflectionlib.IRefletionFragmentManagerActivity;
import nl.galmefen.reflectionlib.ReflectionFragmentManager;
import nl.galmefen.reflectionlib.fragments.BaseFragment;
import nl.galmefen.reflectionlib.fragments.SettingsPersonalDataFragment;
import nl.galmefen.reflectionlib.task.RemoveAllMediaFilesTask;
import nl.galmefen.reflectionlib.utils.DialogCreator;
import nl.galmefen.reflectionlib.utils.LoginManager;

public class PersonalInfoFragment extends BaseFragment {
	/**
	 * Id of the default group read in onAttach; the row whose group has this id starts checked.
	 */
	private int groupSelection;
	/**
	 * Groups given to the constructor; onStart makes one row for each entry.
	 */
	private List<Group> groups;
	private LinearLayout container;
	/**
	 * Checkboxes of the group rows and of the salutation rows; a row click walks the matching list
	 * so only the tapped row's box stays checked.
	 */
	private List<CheckBox> grlist;
	private List<CheckBox> gelist;
	/**
	 * Salutation read from MainActivity; compared by equals with the labels in genders to choose
	 * the initially checked row.
	 */
	private String gender;
	/**
	 * The two localized labels for sir and madam, added in onAttach and shown as rows in onStart.
	 */
	private List<String> genders;

	/**
	 * Values shown in the edit fields; read in onAttach and replaced by the field contents in
	 * onStop.
	 */
	private String firstName;
	private String lastName;
	private String email;

	/**
	 * groups is kept by reference; genders starts empty and is filled in onAttach.
	 */
	public PersonalInfoFragment(List<Group> groups) {
		this.groups = groups;
		 genders = new ArrayList<String>();
	}

	/**
	 * Callback
	 */
	private SettingsPersonalDataFragment.SettingsPersonalDataCallback mListener;

	/**
	 * Fetches the ReflectionFragmentManager from the given Activity.
	 */
	protected ReflectionFragmentManager getReflectionManager(
			Activity aActivity) {
		// Throws ClassCastException when the activity does not implement
		// IRefletionFragmentManagerActivity.
		return ((IRefletionFragmentManagerActivity) aActivity)
				.getReflectionFragmentManager();
	}

	/**
	 * Fetches a SettingsPersonalDataCallback reference from the Activity
	 * retrieved by invoking {@link #getActivity()}.
	 */
	private SettingsPersonalDataFragment.SettingsPersonalDataCallback getListener() {
		// The manager is fetched once and cached; it is stored as a SettingsPersonalDataCallback,
		// so it implements that interface. Before any activity is attached, and with nothing
		// cached, this returns null.
		if (mListener == null && getActivity() != null) {
			mListener = getReflectionManager(getActivity());
		}
		return mListener;
	}

	private View mLoginButton;
	private View mLogoutButton;
	private EditText mFirstNameEdit;
	private EditText mLastNameEdit;
	private EditText mEmailEdit;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Every setting comes through a MainActivity cast; any other activity type makes the casts
		// throw, and the exception is rethrown with the activity's text in its message.
		try {
			 genders.add(activity.getString(R.string.sir));
			 genders.add(activity.getString(R.string.madam));
	         //Get all the settings
	         gender = ((MainActivity)activity).getGender();
	         groupSelection = ((MainActivity)activity).getDefaultGroupId();
	         firstName = ((MainActivity)activity).getFirstName();
	         lastName = ((MainActivity)activity).getLastName();
	         email = ((MainActivity)activity).getEmail();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement GeneralCallback");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.personal_info_view, container,
				false);
		
		mLoginButton = view.findViewById(R.id.settings_persona_data_login_button);
		mLogoutButton = view.findViewById(R.id.settings_persona_data_logout_button);
		mFirstNameEdit = (EditText) view.findViewById(R.id.first_name);
		// onAttach runs before onCreateView, so these fields already hold the saved values when
		// they are copied into the edit texts.
		mFirstNameEdit.setText(firstName);
		mLastNameEdit = (EditText) view.findViewById(R.id.last_name);
		mLastNameEdit.setText(lastName);
		mEmailEdit = (EditText) view.findViewById(R.id.email);
		mEmailEdit.setText(email);
		
		// personal_data_change_pin
		View changePinButton = view.findViewById(R.id.personal_data_change_pin);
		
		changePinButton.setOnClickListener(new View.OnClickListener() {
            /**
             * Ask for a PIN change when the user presses the Change button.
             */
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

		return view;

	}
    
	/**
     * Change the user's pin.
     */
    private void changePin() {
        // The PIN change itself is left entirely to the listener.
        getListener().onSettingsChangePin(); 
    }
	
    /**
     * Logout, but ask for confirmation first.
     */
    private void logout() {
        DialogCreator.createConfirmationDialog(getActivity(),
                R.string.settings_personal_data_confirm_logout_title,
                R.string.settings_personal_data_confirm_logout_text,
                R.string.button_yes, R.string.button_no,
                new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog can be answered after the fragment has left its activity; in
                        // that case nothing happens.
                        if (getActivity() != null) {
                            LoginManager loginManager = new LoginManager(getActivity());
                            // The logout runs against the listener's database first; then
                            // RemoveAllMediaFilesTask starts with the same activity and listener.
                            loginManager.logout(getListener().getDatabase());
                            
                            RemoveAllMediaFilesTask task = new RemoveAllMediaFilesTask(getActivity(), getListener(), true);
                            task.execute();
                        }
                    }
                });
    }
    
    /**
     * Callback for logging in.
     */
    private void login() {
        getListener().onSettingsLogin(); 
    }
    
    @Override
    public void onResume() {
        // Checked on every resume, so returning from the login flow shows the matching button;
        // exactly one of the two is visible.
        LoginManager loginManager = new LoginManager(getActivity());
        if (!loginManager.isLoggedIn()) {
            mLoginButton.setVisibility(View.VISIBLE);
            mLogoutButton.setVisibility(View.GONE);
        } else {
            mLoginButton.setVisibility(View.GONE);
            mLogoutButton.setVisibility(View.VISIBLE);
        }
        
        super.onResume();
    }
    
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Fresh lists on each start, so row clicks only reach the checkboxes of the rows built
		// now.
		gelist = new ArrayList<CheckBox>();
		grlist = new ArrayList<CheckBox>();

		RelativeLayout arrow = (RelativeLayout) getActivity().findViewById(
				R.id.arrow);
		arrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		container = (LinearLayout) getActivity().findViewById(R.id.groups);
		// Old rows are removed first so repeated onStart calls do not stack duplicates; the
		// one-pixel divider added next sits above the first row.
		container.removeAllViews();
		View groupDivider = new View(getActivity());
		groupDivider.setBackgroundResource(R.drawable.line_delimiter);
		ViewGroup.LayoutParams groupDividerParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 1);
		groupDivider.setLayoutParams(groupDividerParams);
		container.addView(groupDivider);

		grlist.clear();
		for (Group g : groups) {
			RelativeLayout c = (RelativeLayout) getActivity()
					.getLayoutInflater().inflate(R.layout.group_view, null);
			// Row and checkbox carry the same Group object, and the click handler matches them by
			// reference with ==.
			c.setTag(g);
			((OswaldText) c.findViewById(R.id.user_type)).setText(g.getTitle()
					.toUpperCase());
			((OswaldText) c.findViewById(R.id.user_type))
					.setTextColor(getActivity().getResources().getColor(
							R.color.home));
			((CheckBox) c.findViewById(R.id.user_selection)).setTag(g);
			((CheckBox) c.findViewById(R.id.user_selection))
					.setButtonDrawable(R.drawable.check_selector);
			((CheckBox) c.findViewById(R.id.user_selection))
					.setBackgroundColor(Color.WHITE);
			grlist.add(((CheckBox) c.findViewById(R.id.user_selection)));
			c.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for (CheckBox c : grlist) {
						// Example: with groups of ids 3 and 7 and groupSelection 7, the second box
						// starts checked; tapping the first row checks it, clears the second and
						// stores 3 as the default group id.
						if (c.getTag() == v.getTag()) {
							c.setChecked(true);
							((MainActivity) getActivity()).setDefaultGroupId(((Group) v
									.getTag()).getId());
						} else {
							c.setChecked(false);
						}
					}
				}
			});

			// Only the initial check compares ids; later choices go through the click handler.
			if (g.getId() == groupSelection) {
				((CheckBox) c.findViewById(R.id.user_selection))
						.setChecked(true);
			}

			container.addView(c);
			// A one-pixel divider follows each row, so the container ends up with one divider plus
			// two views per group.
			View v = new View(getActivity());
			v.setBackgroundResource(R.drawable.line_delimiter);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 1);
			v.setLayoutParams(params);
			container.addView(v);
		}

		LinearLayout gContainer = (LinearLayout) getActivity().findViewById(
				R.id.genders);
		gContainer.removeAllViews();
		View genderDivider = new View(getActivity());
		genderDivider.setBackgroundResource(R.drawable.line_delimiter);
		ViewGroup.LayoutParams genderDividerParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 1);
		genderDivider.setLayoutParams(genderDividerParams);
		gContainer.addView(genderDivider);

		gelist.clear();
		// Built like the group rows, with the label string itself as the tag.
		for (String s : genders) {
			RelativeLayout c = (RelativeLayout) getActivity()
					.getLayoutInflater().inflate(R.layout.group_view, null);
			c.setTag(s);
			((OswaldText) c.findViewById(R.id.user_type)).setText(s);
			((OswaldText) c.findViewById(R.id.user_type)).setTextColor(getActivity()
					.getResources().getColor(R.color.home));
			((CheckBox) c.findViewById(R.id.user_selection)).setTag(s);
			((CheckBox) c.findViewById(R.id.user_selection))
					.setButtonDrawable(R.drawable.check_selector);
			gelist.add(((CheckBox) c.findViewById(R.id.user_selection)));
			c.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for (CheckBox c : gelist) {
						// == works here because the row and its checkbox were tagged with the same
						// String object s.
						if (c.getTag() == v.getTag()) {
							c.setChecked(true);
							((MainActivity) getActivity()).setGender((String) v
									.getTag());
						} else {
							c.setChecked(false);
						}
					}
				}
			});

			((CheckBox) c.findViewById(R.id.user_selection))
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
						}
					});

			// equals rather than ==, because gender comes from MainActivity and may be a different
			// String object from the label.
			if (s.equals(gender)) {
				((CheckBox) c.findViewById(R.id.user_selection))
						.setChecked(true);
			}

			gContainer.addView(c);
			View v = new View(getActivity());
			v.setBackgroundResource(R.drawable.line_delimiter);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 1);
			v.setLayoutParams(params);
			gContainer.addView(v);
		}
	}

	@Override
	public void onStop() {
		// Leaving the screen stores the names as typed, and the email only when it is valid.
		firstName = mFirstNameEdit.getText().toString();
		lastName = mLastNameEdit.getText().toString();
		((MainActivity) getActivity()).setFirstName(firstName);
		((MainActivity) getActivity()).setLastName(lastName);
		// When the check fails, both the field and MainActivity's stored email keep their earlier
		// value.
		if (isEmailValid(mEmailEdit)) {
			email = mEmailEdit.getText().toString();
			((MainActivity) getActivity()).setEmail(email);
		}
		super.onStop();
	}

	public boolean isEmailValid(EditText argEditText) {
		boolean checkpass = false;
		try {
			Pattern pattern = Pattern
					.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
			Matcher matcher = pattern.matcher(argEditText.getText());
			checkpass = matcher.matches();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return checkpass;
	}
}
