/*
 * Supplies the shared analytics Tracker, which App builds once, lazily.
 */
package nl.galmefen.reflectionlib;

import com.google.android.gms.analytics.Tracker;

public interface IGoogleAnalyticsApp {

	public Tracker getAnalyticsTracker();

}
