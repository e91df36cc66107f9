/*
 * Shows a calendar's upcoming events as a list under one header. The Calendar comes back from the
 * fragment arguments in onCreateView. Each onStart then drops ended events, sorts the rest by
 * start date, fills the activity's agenda list and reports taps through GeneralCallback.
 * filterEvents must run before the adapter is built, because getEvents returns the list that
 * filterEvents stores.
 */
package nl.galmefen.KNMG.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import nl.galmefen.KNMG.MainActivity;
import nl.galmefen.KNMG.R;
import nl.galmefen.KNMG.adapters.AgendaAdapter;
import nl.galmefen.KNMG.callbacks.GeneralCallback;
import nl.galmefen.KNMG.custom.OswaldText;
import nl.galmefen.KNMG.models.Calendar;
import nl.galmefen.KNMG.models.Event;
import nl.galmefen.reflectionlib.fragments.BaseFragment;

public class AgendaFragment extends BaseFragment {
    /**
     * Hosting activity, set in onAttach. It is used for the menu toggle and for event taps.
     */
    private GeneralCallback callback;
    private OswaldText title;
    private Calendar calendar;

    public AgendaFragment() {
    }

    public AgendaFragment(Calendar calendar) {
        this.calendar = calendar;
        // Kept in the arguments too, which the system hands back when it recreates the fragment.
        Bundle args = new Bundle();
        args.putSerializable("calendar", calendar);
        setArguments(args);
    }

    @Override
    public void onAttach(Activity activity) {
        // The activity must implement GeneralCallback; otherwise this cast throws
        // ClassCastException.
        callback = (GeneralCallback) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read back from the arguments on every view creation, so the calendar is present even
        // when the system used the no-argument constructor.
        calendar = (Calendar) getArguments().getSerializable("calendar");
        View main = inflater.inflate(R.layout.agenda_view, container, false);
        this.title = (OswaldText) main.findViewById(R.id.title);
        return main;
    }

    @Override
    public void onStart() {
        super.onStart();

        //Filter out the old events
        filterEvents(calendar.getEvents());

        this.title.setText(calendar.getTitle().toUpperCase());

        // Set the menu button
        RelativeLayout menu = (RelativeLayout) getActivity().findViewById(R.id.menu);
        // The menu button lives in the activity layout, so each onStart replaces its listener.
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.toggleMenu();
            }
        });

        // Set the content of the agenda
        ListView list = (ListView) getActivity().findViewById(R.id.agenda_list);
        // Non-empty calendar text becomes a WebView header. Empty text puts an inflated
        // header_illusion view in that slot instead, so the list always has one header and click
        // positions keep their offset of one.
        if(!this.calendar.getText().equals("")) {
            WebView header = new WebView(getActivity());
            MainActivity.cssLoader.loadHeaderContent(header, this.calendar.getText());
            // After the first onStart the list already has an adapter and its header. A header is
            // therefore added only while no adapter is set, which keeps a second one from piling
            // up.
            if(list.getAdapter() == null) {
                list.addHeaderView(header);
            }
        } else {
            View illusion = getActivity().getLayoutInflater().inflate(R.layout.header_illusion, null);
            if(list.getAdapter() == null) {
                list.addHeaderView(illusion);
            }
        }

        // A fresh adapter each start, built from the events just filtered.
        AgendaAdapter adapter = new AgendaAdapter(getActivity(), this.getEvents());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header view
                if (position > 0) {
                    // The header shifts every event by one, so a tap at position 3 selects events
                    // index 2.
                    callback.onEventSelected(getEvents().get(position-1));
                }
            }
        });
    }

    /**
     * Upcoming events in start order. filterEvents rebuilds this list on each onStart.
     */
    private List<Event> events;
    private static final EventComparator COMPARATOR = new EventComparator();

    /**
     * Keeps only events whose end time lies strictly after now, then sorts them by start. An event
     * that ended a second ago is dropped, while one still running stays. An empty calendar gives
     * an empty list.
     */
    private void filterEvents(List<Event> calendarEvents) {
        this.events = new ArrayList<Event>();
        long currentDate = new Date().getTime();
        for(Event event: calendarEvents) {
            if(event.getEndDate().getTime() > currentDate) {
                events.add(event);
            }
        }

        Collections.sort(this.events, COMPARATOR);
    }

    private List<Event> getEvents() {
        return this.events;
    }

    /**
     * Orders events by start date, earliest first. Equal starts keep their input order because
     * Collections.sort is stable.
     */
    private static class EventComparator implements Comparator<Event> {
        @Override
        public int compare(Event lhs, Event rhs) {
            return lhs.getStartDate().compareTo(rhs.getStartDate());
        }
    }
}
