/*
 * Shows a fixed list of five settings rows and reports the tapped row to the hosting activity
 * through GeneralCallback as a C setting code. Labels are read from string resources on attach.
 * SettingsAdapter shows them in onStart, and the click handler maps them back to codes by
 * comparing the tapped label's text.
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

import java.util.ArrayList;
import java.util.List;

import nl.galmefen.KNMG.R;
import nl.galmefen.KNMG.adapters.SettingsAdapter;
import nl.galmefen.KNMG.callbacks.GeneralCallback;
import nl.galmefen.KNMG.utils.C;
import nl.galmefen.reflectionlib.fragments.BaseFragment;

public class SettingsFragment extends BaseFragment {

    /**
     * Row labels in display order: personal info, synchronisation, feedback, about, main about.
     * Filled in onAttach and read by both the adapter and the click handler.
     */
    private List<String> settings = new ArrayList<String>();
    private GeneralCallback callback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast comes first, so an activity without GeneralCallback fails before any label is
        // added. The exception is rethrown with a readable message.
        try {
            callback = (GeneralCallback) activity;
            // Each attach appends to this same field, and the order of these calls sets the order
            // of the rows on screen.
            settings.add(activity.getString(R.string.settings_personal_info));
            settings.add(activity.getString(R.string.settings_main_synchronisation));
            settings.add(activity.getString(R.string.settings_feedback));
            settings.add(activity.getString(R.string.settings_about));
            settings.add(activity.getString(R.string.settings_main_about));
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GeneralCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_view, container, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        RelativeLayout arrow = (RelativeLayout)getActivity().findViewById(R.id.arrow);
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow only hands control to the activity's own back handling.
                getActivity().onBackPressed();
            }
        });

        ListView list = (ListView)getActivity().findViewById(R.id.settings_list);
        // Every start builds a new adapter over the same settings list.
        SettingsAdapter adapter = new SettingsAdapter(getActivity(), settings);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dispatch compares label text, not position, so reordering the rows above keeps
                // the codes. Labels must be distinct: if two resolve to the same text, the first
                // matching branch wins. The personal info row, and any unmatched label, falls
                // through to C.SETTINGS_PERSONAL.
                String s = settings.get(position);
                if(s.equals(getActivity().getString(R.string.settings_about))) {
                    callback.onButtonSelected(C.SETTINGS_ABOUT);
                }
                else if(s.equals(getActivity().getString(R.string.settings_feedback))) {
                    callback.onButtonSelected(C.SETTINGS_FEEDBACK);
                }
                else if(s.equals(getActivity().getString(R.string.settings_main_synchronisation))) {
                    callback.onButtonSelected(C.SETTINGS_SYNCHRONISATION);
                }
                else if(s.equals(getActivity().getString(R.string.settings_main_about))) {
                    callback.onButtonSelected(C.SETTINGS_RAPP_IT_ABOUT);
                }
                else {
                    callback.onButtonSelected(C.SETTINGS_PERSONAL);
                }
            }
        });
    }
}
