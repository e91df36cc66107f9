// Stand-in for Google Play services' GoogleMap: draws nothing, keeps its markers and camera so they
// can be read back.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();
	private LatLng mCameraTarget;
	private float mCameraZoom;

	GoogleMap() {
	}

	public void addMarker(MarkerOptions options) {
		mMarkers.add(options);
	}

	public void moveCamera(CameraUpdate update) {
		mCameraTarget = update.target;
		mCameraZoom = update.zoom;
	}

	public List<MarkerOptions> getMarkers() {
		return mMarkers;
	}

	public LatLng getCameraTarget() {
		return mCameraTarget;
	}

	public float getCameraZoom() {
		return mCameraZoom;
	}
}
