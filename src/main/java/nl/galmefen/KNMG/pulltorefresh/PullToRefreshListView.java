package nl.galmefen.KNMG.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import nl.galmefen.KNMG.R;
import nl.galmefen.KNMG.custom.HelveticaText;

/**
 * Pull to refresh around a ListView, pulled from the start by default. The list's first row is a
 * header holding the pull label, so adapter rows start at position 1.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	private HelveticaText mLabel;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		FrameLayout header = new FrameLayout(context);
		mLabel = new HelveticaText(context);
		mLabel.setGravity(Gravity.CENTER);
		mLabel.setPadding(10, 20, 10, 20);
		// Hidden while not pulling, so the header takes no room.
		mLabel.setVisibility(View.GONE);
		header.addView(mLabel);
		mRefreshableView.addHeaderView(header, null, false);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		return new ListView(context);
	}

	@Override
	protected void onStateChanged(State state) {
		if (state == State.PULL_TO_REFRESH) {
			mLabel.setText(R.string.pull_to_refresh_list_pull_label);
			mLabel.setVisibility(View.VISIBLE);
		} else if (state == State.RELEASE_TO_REFRESH) {
			mLabel.setText(R.string.pull_to_refresh_list_release_label);
			mLabel.setVisibility(View.VISIBLE);
		} else {
			mLabel.setVisibility(View.GONE);
		}
	}

	public void setAdapter(ListAdapter adapter) {
		mRefreshableView.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mRefreshableView.setOnItemClickListener(listener);
	}
}
