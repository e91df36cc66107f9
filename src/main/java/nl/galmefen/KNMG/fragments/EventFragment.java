/*
 * Shows the detail screen for one Event. onCreateView restores the event from the argument bundle
 * and inflates the layout. onStart rebuilds the activity's event_content container as key/value
 * rows, each followed by a thin delimiter line, and loads the description into the activity's
 * WebView. It shows the subscription form only when the event has a registration URL; a valid
 * address marks the event subscribed in the database and passes a mail to the host through
 * GeneralCallback. The host must implement GeneralCallback and be a MainActivity, since both casts
 * are made. Most views are looked up through the activity, so the event layout must be attached
 * before onStart runs.
 */
package nl.galmefen.KNMG.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.galmefen.KNMG.MainActivity;
import nl.galmefen.KNMG.R;
import nl.galmefen.KNMG.callbacks.GeneralCallback;
import nl.galmefen.KNMG.custom.OswaldText;
import nl.galmefen.KNMG.db.DbTool;
import nl.galmefen.KNMG.models.Event;
import nl.galmefen.KNMG.models.LocationModel;
import nl.galmefen.reflectionlib.fragments.BaseFragment;

public class EventFragment extends BaseFragment 
{
	/**
	 * Set by the constructor but replaced from the arguments in onCreateView, so the bundle is the
	 * copy every later step uses.
	 */
	private Event event;
	private OswaldText title;
	private GeneralCallback callback;
	private DbTool db;
	
	/**
	 * The framework uses this public no-argument constructor when it recreates the fragment, so
	 * the event can then come only from the restored arguments.
	 */
	public EventFragment()
	{
	}
	
	public EventFragment(Event e)
	{
		this.event = e;
		// Kept in the arguments too, which the system hands back when it recreates the fragment.
		Bundle args = new Bundle();
		args.putSerializable("event", e);
		setArguments(args);
	}
	
	@Override
	public void onAttach(Activity activity) 
	{
		// Throws ClassCastException if the activity does not implement GeneralCallback. The DbTool
		// is only created here; it is opened later, when it is needed.
		this.callback = (GeneralCallback) activity;
		db = new DbTool(activity);
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// The fragment must have been given an argument bundle with an "event" entry, as the Event
		// constructor does; otherwise getArguments() is null here.
		event = (Event) getArguments().getSerializable("event");
		View view = inflater.inflate(R.layout.event_view, container, false);
		// Kept in a field because the text is only set in onStart, after the event is known.
		this.title = (OswaldText) view.findViewById(R.id.e_title);	
		return view;
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		
		// The arrow belongs to the activity layout, and a tap on it acts like the back key.
		RelativeLayout arrow = (RelativeLayout) getActivity().findViewById(R.id.arrow);
		arrow.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				getActivity().onBackPressed();				
			}
		});
		
		LinearLayout.LayoutParams delParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1);
		delParams.setMargins(10,0,0,0);
		
		// Two-digit day, full month name in the device's default locale, four-digit year.
		SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy");
		
		title.setText(this.event.getTitle().toUpperCase());
		
		LinearLayout c = (LinearLayout) getActivity().findViewById(R.id.event_content);
		// onStart runs each time the fragment becomes visible again, for example after returning
		// from the map. Without clearing first, every row would be added a second time.
		c.removeAllViews();
		
		/**
		 * Start date
		 */
		View delimiter = new View(getActivity());
		// Each row gets a new delimiter View because a view can have only one parent.
		delimiter.setBackgroundResource(R.drawable.line_delimiter);
		delimiter.setLayoutParams(delParams);
		
		// With a null root, the layout_ attributes on the row's XML root are not applied; the
		// container's default params are used on addView.
		LinearLayout start = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.event_row, null);
		((OswaldText)start.findViewById(R.id.key)).setText(getActivity().getString(R.string.start_date));		
		((OswaldText)start.findViewById(R.id.value)).setText(formatter.format(event.getStartDate()));	
		c.addView(start);
		c.addView(delimiter);
		
		
		/**
		 * End date
		 */		
		LinearLayout end = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.event_row, null);
		((OswaldText)end.findViewById(R.id.key)).setText(getActivity().getString(R.string.end_date));		
		((OswaldText)end.findViewById(R.id.value)).setText(formatter.format(event.getEndDate()));		
		
		View delimiter1 = new View(getActivity());
		delimiter1.setBackgroundResource(R.drawable.line_delimiter);
		delimiter1.setLayoutParams(delParams);
		
		c.addView(end);
		c.addView(delimiter1);
		
		
		/**
		 * Event time
		 */		
		LinearLayout time = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.event_row, null);
		((OswaldText)time.findViewById(R.id.key)).setText(getActivity().getString(R.string.time));		
		((OswaldText)time.findViewById(R.id.value)).setText(event.getTime());		
		
		View delimiter2 = new View(getActivity());
		delimiter2.setBackgroundResource(R.drawable.line_delimiter);
		delimiter2.setLayoutParams(delParams);
		
		c.addView(time);
		c.addView(delimiter2);
		
		
		/**
		 * Location
		 */		
		LinearLayout location = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.event_row, null);
		((OswaldText)location.findViewById(R.id.key)).setText(getActivity().getString(R.string.location));		
		((OswaldText)location.findViewById(R.id.value)).setText(event.getLocation());		
		
		View delimiter3 = new View(getActivity());
		delimiter3.setBackgroundResource(R.drawable.line_delimiter);
		delimiter3.setLayoutParams(delParams);
		
		c.addView(location);
		c.addView(delimiter3);
		
		
		// route row only when complete coordinates are known
		LocationModel locationCoordinates = event.getLocationCoordinates();		
		// A coordinate of exactly 0 counts as missing. A latitude of 52.1 with a longitude of 0
		// therefore gives no route row.
		if(locationCoordinates != null && locationCoordinates.getLatitude() != 0 && locationCoordinates.getLongitude() != 0 && locationCoordinates.getZoom() != 0)
		{
			LinearLayout route = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.event_row, null);
			((OswaldText)route.findViewById(R.id.key)).setText(getActivity().getString(R.string.route));		
			((OswaldText)route.findViewById(R.id.value)).setText(getActivity().getString(R.string.show_on_map));	
			((OswaldText)route.findViewById(R.id.value)).setClickable(true);
			((OswaldText)route.findViewById(R.id.value)).setTextColor(getActivity().getResources().getColor(R.color.date_color));
			((OswaldText)route.findViewById(R.id.value)).setOnClickListener(new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) 
				{
					// The whole event is passed so the host can place it on its map screen.
					callback.onMapOptionSelected(event);					
				}
			});
			
			View delimiter4 = new View(getActivity());
			delimiter4.setBackgroundResource(R.drawable.line_delimiter);
			delimiter4.setLayoutParams(delParams);
			
			c.addView(route);
			c.addView(delimiter4);
		}
		
		
		/**
		 * Subject
		 */		
		LinearLayout subject = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.event_row, null);
		((OswaldText)subject.findViewById(R.id.key)).setText(getActivity().getString(R.string.topic));		
		((OswaldText)subject.findViewById(R.id.value)).setText(event.getSubject());		
		
		View delimiter4 = new View(getActivity());
		delimiter4.setBackgroundResource(R.drawable.line_delimiter);
		delimiter4.setLayoutParams(delParams);
		
		c.addView(subject);
		c.addView(delimiter4);
		
		

		/**
		 * Acc status
		 */				
		LinearLayout status = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.event_row, null);
		((OswaldText)status.findViewById(R.id.key)).setText(getActivity().getString(R.string.acc_status));		
		((OswaldText)status.findViewById(R.id.value)).setText(event.getAccreditationStatus());		
		
		View delimiter5 = new View(getActivity());
		delimiter5.setBackgroundResource(R.drawable.line_delimiter);
		delimiter5.setLayoutParams(delParams);
		
		c.addView(status);
		c.addView(delimiter5);		
		
		
		/**
		 * Acc points
		 */				
		LinearLayout points = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.event_row, null);
		((OswaldText)points.findViewById(R.id.key)).setText(getActivity().getString(R.string.acc_points));		
		((OswaldText)points.findViewById(R.id.value)).setText(event.getAccreditationPoints());		
		
		View delimiter6 = new View(getActivity());
		delimiter6.setBackgroundResource(R.drawable.line_delimiter);
		delimiter6.setLayoutParams(delParams);
		
		c.addView(points);
		c.addView(delimiter6);		
		
		
		/**
		 * Acc organization
		 */				
		LinearLayout org = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.event_row, null);
		((OswaldText)org.findViewById(R.id.key)).setText(getActivity().getString(R.string.acc_organization));		
		((OswaldText)org.findViewById(R.id.value)).setText(event.getAccreditationCompany());		
		
		View delimiter7 = new View(getActivity());
		delimiter7.setBackgroundResource(R.drawable.line_delimiter);
		delimiter7.setLayoutParams(delParams);
		
		c.addView(org);
		c.addView(delimiter7);
		
		
		// load content		
		MainActivity.cssLoader.loadContent((WebView) getActivity().findViewById(R.id.content), event.getEventDescription());
		
		final OswaldText subscribe = (OswaldText) getActivity().findViewById(R.id.subscribe);
		final OswaldText thanks = (OswaldText) getActivity().findViewById(R.id.thank_you);
		
		// A value of 0 means not subscribed. Any other value shows the thank-you label and the
		// subscribed background.
		if(event.getSubsctibed() == 0)
		{
			subscribe.setBackgroundResource(R.drawable.text_above_email);			
			thanks.setVisibility(View.GONE);			
		}
		else
		{
			subscribe.setBackgroundResource(R.drawable.subscribe_background);
			thanks.setVisibility(View.VISIBLE);
		}
		
		
		// A null or empty URL hides both the email form and the subscribe label.
		if(this.event.getRegisterUrl() == null || this.event.getRegisterUrl().equals(""))
		{
			getActivity().findViewById(R.id.event_send_email_container).setVisibility(View.GONE);
			subscribe.setVisibility(View.GONE);
		}
		else
		{
			getActivity().findViewById(R.id.event_send_email_container).setVisibility(View.VISIBLE);
			subscribe.setVisibility(View.VISIBLE);
			EditText email = (EditText) getActivity().findViewById(R.id.email_address);
			email.setTypeface(MainActivity.oswald);
			
			// Prefills the field from the stored profile; getEmail must not return null here.
			if(! ((MainActivity)getActivity()).getEmail().equals(""))	
			{
				email.setText(((MainActivity)getActivity()).getEmail());	
			}
			
			Button sendButton = (Button) getActivity().findViewById(R.id.send);
			sendButton.setOnClickListener(new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) 
				{
					// The field is read again at click time, so the address the user typed is what
					// gets checked.
					if(isEmailValid((EditText) getActivity().findViewById(R.id.email_address)))
					{
						// Opened only if needed and closed right after the update, so no
						// connection stays open between clicks.
						if(!db.isOpen())
						{
							db.open();
						}
						
						db.markEventAsSubscribed(event);
						
						db.close();
						
						// Keeps the in-memory event in step with the database, so the subscribed
						// look stays consistent with the stored state.
						event.setSubsctibed(1);
						
						thanks.setVisibility(View.VISIBLE);
						subscribe.setBackgroundResource(R.drawable.subscribe_background);
						
						String fullName = ((MainActivity)getActivity()).getFirstName() + " " + ((MainActivity)getActivity()).getLastName();
						
						// If both names are empty, fullName is a single space, which trims to ""
						// and falls back to the no_name text.
						if(fullName.trim().equals(""))
						{
							fullName = getActivity().getString(R.string.no_name);
						}
						
						String eventLink = event.getRegisterUrl();
						
						if(eventLink.equals(""))
						{
							eventLink = getActivity().getString(R.string.no_link);
						}
					
						// The format string receives the name and then the link. The mail goes to
						// the events address of the contact info, with the typed email as sender.
						callback.onSendPressed(getActivity().getString(R.string.email_event_subject), email.getText().toString(), String.format(getActivity().getString(R.string.event_subscribe), fullName, eventLink), MainActivity.info.getEventsEmail());
					}
					else
					{
						// On an invalid address nothing is saved or sent.
						Toast.makeText(getActivity(), "Invalid email", Toast.LENGTH_SHORT).show();
					}
				}
			});	
		}
		

		
		// The header is decoded from the file at this path on every start. If decoding fails,
		// decodeFile returns null and the image view is cleared.
		if(event.getHeaderPath() != null && !event.getHeaderPath().equals(""))
		{
			ImageView headerImage = (ImageView) getActivity().findViewById(R.id.header_image);
			Bitmap bm = BitmapFactory.decodeFile(event.getHeaderPath());		
			headerImage.setImageBitmap(bm);
		}
		
	}
	
	public boolean isEmailValid(EditText editText)
	{
		boolean isValid = false;		
		
		try 
		{
			String expression = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";			
			Pattern pattern = Pattern.compile(expression);
			Matcher matcher = pattern.matcher(editText.getText());
			isValid = matcher.matches();
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}		
		
	    return isValid;
	}
}
