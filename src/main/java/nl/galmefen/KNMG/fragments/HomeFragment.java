/*
 * Builds the home screen. onStart opens the database, reads the unread message and unread event
 * counts for the badges, and fills the options list with a search entry, the default group's
 * themes and a myData entry, in that order. Taps on the badges, settings, menu and list entries go
 * to the host through GeneralCallback, which onAttach requires. The refresh button starts a
 * LoadingTask. The options list is rebuilt on every start and cleared when the view is destroyed.
 */
package nl.galmefen.KNMG.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import nl.galmefen.KNMG.MainActivity;
import nl.galmefen.KNMG.R;
import nl.galmefen.KNMG.adapters.OptionsAdapter;
import nl.galmefen.KNMG.callbacks.GeneralCallback;
import nl.galmefen.KNMG.custom.OswaldText;
import nl.galmefen.KNMG.db.DbTool;
import nl.galmefen.KNMG.models.Theme;
import nl.galmefen.KNMG.tasks.LoadingTask;
import nl.galmefen.KNMG.utils.C;
import nl.galmefen.reflectionlib.fragments.BaseFragment;

public class HomeFragment extends BaseFragment 
{
	/**
	 * The adapter and the item-click listener use this same list, so a list position indexes it
	 * directly.
	 */
	private final ArrayList<Theme> options = new ArrayList<Theme>();	
	
	private GeneralCallback callback;
	private DbTool db;
	private OswaldText messages;
	private int unreadMesasgeCount;
	private int allMessages;
	private int eventCount;
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		
		try 
		{
			this.callback = (GeneralCallback) activity;
			// Created here so that onStart can open it; it is reopened on every start.
			this.db = new DbTool(activity);
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement GeneralCallback");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.home_view, container, false);
		
		final View refreshButton = view.findViewById(R.id.main_menu_refresh);
		refreshButton.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{					
				String date = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
				
				// reload everything from one year back until today
				Calendar c = Calendar.getInstance();
				c.add(Calendar.YEAR, -1);
				
				String calendarDate = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
				
				// Receives the activity, today's date and the date one year earlier, both as
				// "yyyy-MM-dd" and in that order.
				LoadingTask mTask = new LoadingTask(getActivity(), date, calendarDate, false, true);
				mTask.execute();			
			}
		});
		
		return view;
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		
		RelativeLayout upcomingEvents = (RelativeLayout) getActivity().findViewById(R.id.upcoming_events);		
		// The upcoming-events panel is hidden again on each start.
		upcomingEvents.setVisibility(View.GONE);
		
		OswaldText agenda = (OswaldText) getActivity().findViewById(R.id.agenda);
		ImageView settings = (ImageView) getActivity().findViewById(R.id.settings);		
		messages = (OswaldText) getActivity().findViewById(R.id.messages);
		
		unreadMesasgeCount = 0;
		
		// Cleared before refilling because onStart runs again each time the screen returns.
		options.clear();
		
		// C.SEARCH and C.REFLECTIEAPP are marker ids checked in onItemClick to route search and myData. Themes
		// from the database must not use them.
		Theme searchOption = createListItem(C.SEARCH, C.SEARCH, C.SEARCH, getString(R.string.search));
		
		this.options.add(searchOption);
		
		// Opened only if closed. Every read happens before the close below, so no connection stays
		// open afterwards.
		if(!db.isOpen())
		{
			db.open();
		}		
		
		unreadMesasgeCount = db.getUnreadMessagesCount();
		allMessages = db.getMessages().size();
		
		// Only themes of the group returned by getDefaultGroupId are listed, between the search
		// entry and the myData entry.
		options.addAll(db.getThemes(((MainActivity)getActivity()).getDefaultGroupId()));
		
		Theme refletionApp = createListItem(C.REFLECTIEAPP, C.REFLECTIEAPP, C.REFLECTIEAPP, getString(R.string.myData));
		
		options.add(refletionApp);
		
		eventCount = db.getUnreadEventsCount();		
		
		db.close();
		
		messages.setText(String.valueOf(unreadMesasgeCount));
		messages.setBackgroundResource(R.drawable.comments_home);
		
		agenda.setText(String.valueOf(eventCount));
		
		agenda.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{					
				callback.onButtonSelected(C.AGENDA);				
			}
		});	
		
		messages.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{					
				callback.onButtonSelected(C.MESSAGES);				
			}
		});	
		
		settings.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{					
				callback.onButtonSelected(C.SETTINGS);				
			}
		});	
				
		// A new adapter is built on every start over the refilled list.
		OptionsAdapter adapter = new OptionsAdapter(getActivity(), options);
		final ListView list = (ListView) getActivity().findViewById(R.id.options);		
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
			{					
				// Search is at position 0 and myData is last; every position between them is a
				// database theme.
				Theme theme = options.get(pos);
				
				if(theme.getId() == C.REFLECTIEAPP)
				{
					callback.onGoToReflectionApp();
				}	
				else if(theme.getId() == C.SEARCH)
				{
					callback.onGoToSearch();
				}
				else
				{					
					callback.onThemeSelected(theme);						
				}
			}
		});	
		
		RelativeLayout menu = (RelativeLayout) getActivity().findViewById(R.id.menu);
		menu.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{					
				callback.toggleMenu();					
			}
		});	
	}	

	@NonNull
	private Theme createListItem(int remoteId, int id, int groupId, String title)
	{
		Theme refletionApp = new Theme();
		refletionApp.setGroupId(groupId);
		refletionApp.setId(id);
		refletionApp.setRemoteId(remoteId);
		refletionApp.setTitle(title);
		return refletionApp;
	}

	@Override
	public void onDestroyView() 
	{
		// Empties the list with the view, so a later start begins from nothing.
		options.clear();
		super.onDestroyView();
	}	
}
