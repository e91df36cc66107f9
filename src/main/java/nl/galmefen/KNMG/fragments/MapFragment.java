package nl.galmefen.KNMG.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.MapView;

import nl.galmefen.KNMG.R;
import nl.galmefen.KNMG.callbacks.OnMapCreated;
import nl.galmefen.reflectionlib.fragments.BaseFragment;

/**
 * Shows a map and hands it to the activity, which puts the selected event on it.
 */
public class MapFragment extends BaseFragment {

    private OnMapCreated callback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (OnMapCreated) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnMapCreated");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_view, container, false);
        // Handed over once per new map view, so a restart does not add the marker twice.
        callback.onMapCreated(((MapView) view.findViewById(R.id.map)).getMap());
        return view;
    }
}
