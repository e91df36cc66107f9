/*
 * Shows a feedback form and hands its contents to the host activity through GeneralCallback. The
 * name and email fields are prefilled from the MainActivity profile. When send is tapped, the
 * screen closes with a back press.
 */
package nl.galmefen.KNMG.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import nl.galmefen.KNMG.MainActivity;
import nl.galmefen.KNMG.R;
import nl.galmefen.KNMG.callbacks.GeneralCallback;
import nl.galmefen.KNMG.custom.OswaldText;
import nl.galmefen.reflectionlib.fragments.BaseFragment;

public class FeedbackFragment extends BaseFragment 
{
	private GeneralCallback callback;

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);

		try 
		{
			this.callback = (GeneralCallback) activity;
		}
		catch(ClassCastException e)
		{
			// Rethrows with a message naming the activity, so a host that lacks the interface
			// fails at attach time.
			throw new ClassCastException(activity.toString() + " must implement GeneralCallback");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.feedback_view, container, false);

		return view;
	}

	@Override
	public void onStart() 
	{
		super.onStart();

		// The arrow lives in the activity layout and acts as the back key.
		RelativeLayout arrow = (RelativeLayout) getActivity().findViewById(R.id.arrow);
		arrow.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v) 
			{
				getActivity().onBackPressed();				
			}
		});

		final EditText name = (EditText) getActivity().findViewById(R.id.name);
		name.setTypeface(MainActivity.oswald);

		// The name is prefilled only when a first name exists. First name "Ann" with an empty last
		// name gives "Ann " with a trailing space.
		if(! ((MainActivity)getActivity()).getFirstName().equals(""))
		{
			String fullName = ((MainActivity) getActivity()).getFirstName() + " " + ((MainActivity)getActivity()).getLastName();
			name.setText(fullName);
		}

		final EditText email = (EditText) getActivity().findViewById(R.id.email);
		email.setTypeface(MainActivity.oswald);

		if(! ((MainActivity)getActivity()).getEmail().equals(""))
		{
			email.setText(((MainActivity)getActivity()).getEmail());
		}

		final EditText text = (EditText) getActivity().findViewById(R.id.text);
		text.setTypeface(MainActivity.oswald);

		OswaldText send = (OswaldText) getActivity().findViewById(R.id.send);
		send.setTypeface(MainActivity.oswald);
		send.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				// Passes name, email, message text and the feedback address, in that order. No
				// field is validated, so empty values are passed on as they are.
				callback.onSendPressed(name.getText().toString(), email.getText().toString(), text.getText().toString(), MainActivity.info.getFeedbackEmail());
				
				// Leaves the screen right after handing off, whatever the outcome of the send.
				getActivity().onBackPressed();				
			}
		});		
	}
}
