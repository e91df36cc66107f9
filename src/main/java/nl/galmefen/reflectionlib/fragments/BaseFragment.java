/*
 * Reports a screen view to Google Analytics each time a fragment starts, using the class name as
 * the screen name. The application has to implement IGoogleAnalyticsApp, or the cast fails.
 */
package nl.galmefen.reflectionlib.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import nl.galmefen.reflectionlib.IGoogleAnalyticsApp;

public class BaseFragment extends Fragment {

    @Override
    public void onStart() {
        super.onStart();

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Set the screenname
            Tracker tracker = ((IGoogleAnalyticsApp) activity.getApplication()).getAnalyticsTracker();
            // getClass gives the runtime subclass, so each fragment type is reported under its own
            // name.
            tracker.setScreenName(getClass().getCanonicalName());

            // Build and send view hit
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
