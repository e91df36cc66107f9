/*
 * Shows one message (title, HTML body and an optional header image) and lets the reader delete it
 * or pull the scroll view to move to the next message. The message arrives through the constructor
 * and is kept in the arguments bundle, which onCreate reads back. Navigation relies on the static
 * MainActivity.messageList and MainActivity.currentMessagePosition, which holds the index of the
 * message after the one on screen. A pull reads and advances that index and hands the new message
 * to the activity through GeneralCallback. onCreateView must run before onStart, because onStart
 * wires listeners on the scroll view that onCreateView finds.
 */
package nl.galmefen.KNMG.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import nl.galmefen.KNMG.MainActivity;
import nl.galmefen.KNMG.R;
import nl.galmefen.KNMG.callbacks.GeneralCallback;
import nl.galmefen.KNMG.custom.HelveticaText;
import nl.galmefen.KNMG.custom.OswaldText;
import nl.galmefen.KNMG.models.Message;
import nl.galmefen.KNMG.pulltorefresh.PullToRefreshBase;
import nl.galmefen.KNMG.pulltorefresh.PullToRefreshScrollView;
import nl.galmefen.reflectionlib.fragments.BaseFragment;
import nl.galmefen.reflectionlib.utils.DialogCreator;

/**
 * Class which displays a single Message
 */
@SuppressLint("ValidFragment")
public class MessageFragment extends BaseFragment {
	/**
	 * Message on screen; a successful pull replaces it, so deletion and the labels use whatever it
	 * holds at that moment.
	 */
	private Message message;
	/**
	 * The hosting activity; the cast in onAttach throws ClassCastException if it does not
	 * implement GeneralCallback.
	 */
	private GeneralCallback callback;
	/**
	 * Label in the pull area; looked up in onStart and rewritten by the pull-event and refresh
	 * listeners.
	 */
	private HelveticaText nextArticle;
	private PullToRefreshScrollView scrollView;

	public MessageFragment() {
	}

	/**
	 * The message is held in this field and in the fragment's arguments, which the system hands
	 * back when it recreates the fragment.
	 */
	public MessageFragment(Message m) {
		this.message = m;
		Bundle args = new Bundle();
		args.putSerializable("message", m);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Overwrites the field with the copy in the arguments, so a fragment built by the empty
		// constructor still gets its message.
		message = (Message) getArguments().getSerializable("message");
	}

	/**
	 * Keep the activity as callback
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		callback = (GeneralCallback) activity;
	}

	/**
	 * Set the view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.message_view, container, false);
		scrollView = (PullToRefreshScrollView) view
				.findViewById(R.id.pull_refresh_scrollview);
		View delete = view.findViewById(R.id.message_delete);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletion needs confirmation; only the positive button gets a listener, and it
				// hands the field's current message to the activity, which does the removal.
				DialogCreator.createConfirmationDialog(getActivity(),
						R.string.message_delete_message_title,
						R.string.message_delete_message_text,
						R.string.message_delete_yes,
						R.string.message_delete_no,
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								callback.onMessageDelete(message);
							}
						});
			}
		});
		return view;
	}

	/**
	 * Get all fields filled and set the clickListeners
	 */
	@Override
	public void onStart() {
		super.onStart();
		RelativeLayout arrow = (RelativeLayout) getActivity().findViewById(
				R.id.arrow);
		arrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		nextArticle = (HelveticaText) getActivity().findViewById(
				R.id.next_message_pull);

		scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// The index points at the message after the current one. Example: with five
				// messages and position 2, messageList[2] is loaded and the position moves to 3;
				// at position 5 the else branch runs instead.
				if (MainActivity.currentMessagePosition < MainActivity.messageList.size()) {
					// Yes, load the next message
					message = MainActivity.messageList.get(MainActivity.currentMessagePosition);
					MainActivity.currentMessagePosition++;
					// The label shows a loading text until the activity reacts to onNextMessage.
					nextArticle.setText(getText(R.string.next_article_loading));
					callback.onNextMessage(message);
				} else {
					// No, no more articles
					scrollView.setMode(PullToRefreshBase.Mode.DISABLED);
					Toast.makeText(getActivity(),
							getString(R.string.no_more_messages),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		scrollView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ScrollView>() {
			@Override
			public void onPullEvent(PullToRefreshBase<ScrollView> refreshView,
					PullToRefreshBase.State state,
					PullToRefreshBase.Mode direction) {
				// Only these two states change the label; any other state leaves the last text in
				// place.
				if (state == PullToRefreshBase.State.PULL_TO_REFRESH) {
					nextArticle
							.setText(getActivity()
									.getResources()
									.getString(
											R.string.pull_to_refresh_pull_label_message));
				} else if (state == PullToRefreshBase.State.RELEASE_TO_REFRESH) {
					nextArticle
							.setText(getActivity()
									.getResources()
									.getString(
											R.string.pull_to_refresh_release_label_message));
				}
			}
		});

		// This local shadows the nextArticle field and refers to a different view, the
		// next-message title.
		OswaldText nextArticle = (OswaldText) getActivity().findViewById(
				R.id.next_message);
		// It first receives the current title; when a following message exists, the branch below
		// replaces it with that message's title, and otherwise the whole next row is hidden.
		nextArticle.setText(message.getTitle().toUpperCase());
		LinearLayout next = (LinearLayout) getActivity().findViewById(
				R.id.go_to_next);

		if (MainActivity.currentMessagePosition < MainActivity.messageList.size()) {
			next.setVisibility(View.VISIBLE);
			((OswaldText) getActivity().findViewById(R.id.next_message))
					.setText(MainActivity.messageList.get(MainActivity.currentMessagePosition).getTitle()
							.toUpperCase());
		} else {
			next.setVisibility(View.GONE);
		}

		((OswaldText) getActivity().findViewById(R.id.message_title))
				.setText(message.getTitle().toUpperCase());
		((OswaldText) getActivity().findViewById(R.id.message_title2))
				.setText(message.getTitle().toUpperCase());
		((HelveticaText) getActivity().findViewById(R.id.message_content))
				.setText(Html.fromHtml(message.getMessageText()));

		// Nothing is decoded for a null or empty path, so the header view keeps what the layout
		// gives it.
		if (message.getHeaderPath() != null && !message.getHeaderPath().equals("")) {
			Bitmap header = BitmapFactory.decodeFile(message.getHeaderPath());
			((ImageView) getActivity().findViewById(R.id.header_image))
					.setImageBitmap(header);
		}
	}
}
