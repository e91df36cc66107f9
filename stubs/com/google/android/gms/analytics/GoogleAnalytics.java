// Stand-in for Google Play services analytics (com.google.android.gms.analytics), which can't run here:
// hands out trackers that log their hits.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics sInstance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null)
			sInstance = new GoogleAnalytics();
		return sInstance;
	}

	/**
	 * @param configResId the tracker's xml configuration, which the stand-in does not need
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
