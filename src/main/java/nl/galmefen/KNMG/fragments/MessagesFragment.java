/*
 * Lists the user's messages and starts a reload of the past year's messages when the list is
 * pulled down. The list-taking constructor reverses the messages in place and publishes them as
 * the static MainActivity.messageList, with MainActivity.currentMessagePosition reset to 0;
 * MessageFragment later reads that shared list and position. Tapping a row asks the activity to
 * open the message and sets the position to the entry after it.
 */
package nl.galmefen.KNMG.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import nl.galmefen.KNMG.MainActivity;
import nl.galmefen.KNMG.R;
import nl.galmefen.KNMG.adapters.MessageAdapter;
import nl.galmefen.KNMG.callbacks.GeneralCallback;
import nl.galmefen.KNMG.custom.HelveticaText;
import nl.galmefen.KNMG.models.Message;
import nl.galmefen.KNMG.pulltorefresh.PullToRefreshBase;
import nl.galmefen.KNMG.pulltorefresh.PullToRefreshListView;
import nl.galmefen.KNMG.tasks.LoadingTask;
import nl.galmefen.reflectionlib.fragments.BaseFragment;

/**
 * Class which displays all messages the user has
 */
public class MessagesFragment extends BaseFragment {
	private List<Message> messages;
	private GeneralCallback callback;

	/**
	 * A recreated fragment shows the list shared below, as it is.
	 */
	public MessagesFragment() {
		messages = MainActivity.messageList;
	}

	/**
	 * Collections.reverse changes the passed list itself, and that same list object becomes both
	 * messages and MainActivity.messageList, so every holder sees one order.
	 */
	public MessagesFragment(List<Message> msgs) {
		Collections.reverse(msgs);
		messages = msgs;
		MainActivity.messageList = msgs;
		MainActivity.currentMessagePosition = 0;
	}

	/**
	 * Set the view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.messages_view, container, false);
		return view;
	}

	/**
	 * Keep the activity as callback
	 */
	@Override
	public void onAttach(Activity activity) {
		callback = (GeneralCallback) activity;
		super.onAttach(activity);
	}

	/**
	 * Fill the views and set the listeners
	 */
	@Override
	public void onStart() {
		super.onStart();
		PullToRefreshListView list = (PullToRefreshListView) getActivity()
				.findViewById(R.id.message_list);
		// The adapter works on messages, the same list object as MainActivity.messageList after
		// either constructor.
		MessageAdapter adapter = new MessageAdapter(getActivity(), messages);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			/**
			 * read the message on click
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// pos - 1 is taken as the message index and pos is stored as the position, the
				// index just after it. Example: pos 3 opens messageList[2] and sets the position
				// to 3, so a pull in MessageFragment loads messageList[3].
				callback.onMessageRead(MainActivity.messageList.get(pos - 1), true);
				MainActivity.currentMessagePosition = pos;
			}
		});

		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			/**
			 * Pull down to refresh messages
			 */
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Create a new LoadingTask getting all messages of the past year
				String date = new SimpleDateFormat("yyyy-MM-dd").format(Calendar
						.getInstance().getTime());

				// date holds today, and calendarDate comes from a Calendar moved back one year;
				// both use the yyyy-MM-dd pattern.
				Calendar c = Calendar.getInstance();
				c.add(Calendar.YEAR, -1);
				String calendarDate = new SimpleDateFormat("yyyy-MM-dd")
						.format(c.getTime());

				LoadingTask task = new LoadingTask(getActivity(), date,
						calendarDate, true, false);
				task.execute();
			}
		});
		HelveticaText moreInfo = (HelveticaText) getActivity().findViewById(
				R.id.messages_text);
		moreInfo.setText(getActivity().getString(R.string.messages_info_updates));

		RelativeLayout menu = (RelativeLayout) getActivity().findViewById(
				R.id.menu);
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.toggleMenu();
			}
		});
	}
}
