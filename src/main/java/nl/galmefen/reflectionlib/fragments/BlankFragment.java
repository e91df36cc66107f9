package nl.galmefen.reflectionlib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The empty screen shown while the camera is open.
 */
public class BlankFragment extends ReflectionBaseFragment {

	public static BlankFragment newInstance() {
		return new BlankFragment();
	}

	public BlankFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(getActivity());
	}
}
