/*
 * Start screen that lists the user groups as tappable rows. The group list comes back from the
 * fragment arguments in onCreateView. onStart then rebuilds the rows in the activity's groups
 * container, and each tap hands that row's Group to GeneralCallback.onGroupSelected.
 */
package nl.galmefen.KNMG.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.Serializable;
import java.util.List;

import nl.galmefen.KNMG.R;
import nl.galmefen.KNMG.callbacks.GeneralCallback;
import nl.galmefen.KNMG.custom.OswaldText;
import nl.galmefen.KNMG.models.Group;
import nl.galmefen.reflectionlib.fragments.BaseFragment;

public class BeginFragment extends BaseFragment {
	/**
	 * Groups to list. They are read from the arguments, so they are also present after recreation
	 * through the no-argument constructor.
	 */
	private List<Group> groups;
	private GeneralCallback callback;

	public BeginFragment() {
	}

	public BeginFragment(List<Group> groups) {
		this.groups = groups;
		// Kept in the arguments too, which the system hands back when it recreates the fragment.
		Bundle args = new Bundle();
		// The list must itself be Serializable, such as an ArrayList; otherwise this cast throws
		// ClassCastException.
		args.putSerializable("groups", (Serializable) groups);
		setArguments(args);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Throws a ClassCastException naming the activity when it does not implement
			// GeneralCallback.
			this.callback = (GeneralCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement GeneralCallback");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Unchecked cast that returns the list stored in the constructor.
		groups = (List<Group>) getArguments().getSerializable("groups");
		return inflater.inflate(R.layout.begin_view, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();


        // The container belongs to the activity layout; it is looked up again on each start.
        LinearLayout container = (LinearLayout) getActivity().findViewById(R.id.groups);
        // onStart runs again when the screen returns, so the rows of the last run go first.
        container.removeAllViews();
        // A 1 pixel delimiter line opens the list, and each group then adds its row plus a closing
        // line. Every row thus sits between two lines, and an empty list shows a single line.
        View v1 = new View(getActivity());
        v1.setBackgroundResource(R.drawable.line_delimiter);
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1);
		v1.setLayoutParams(p);
        container.addView(v1);
		for(Group g: groups) {
			RelativeLayout c = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.group_view, null);
            // The row carries its Group as tag, so the click handler can read the group from the
            // tapped view.
            c.setTag(g);
            ((OswaldText)c.findViewById(R.id.user_type)).setText(g.getTitle().toUpperCase());
            ((CheckBox)c.findViewById(R.id.user_selection)).setTag(g);
            ((CheckBox)c.findViewById(R.id.user_selection)).setButtonDrawable(R.drawable.check_selector);
            // Only the row gets a click listener; the checkbox carries the same tag but gets no
            // listener here.
            c.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					// v is the tapped row, and its tag is the Group set above.
					callback.onGroupSelected((Group)v.getTag());
				}
			});
			container.addView(c);
            View v = new View(getActivity());
            v.setBackgroundResource(R.drawable.line_delimiter);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1);
            v.setLayoutParams(params);
            container.addView(v);
		}
	}
}
