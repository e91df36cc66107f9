/*
 * Starts a local content server and a reflection backend server from the files under stubs/data,
 * stores their URLs and client credentials as system properties, then builds MainActivity under
 * Robolectric. It polls until the fragment container holds something other than the splash screen,
 * then prints that fragment's class name and every visible non-empty text. Both servers are
 * stopped in the finally block, so they end even when the wait or the printing throws.
 */
package nl.galmefen.KNMG;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nl.galmefen.KNMG.fragments.SplashFragment;
import standin.ContentApiServer;
import standin.ReflectionBackendServer;

/**
 * The host's part for a run on this machine: starts the stand-ins from stubs/, points the app's
 * settings at them, starts MainActivity under Robolectric and prints the screen it shows after the
 * first data load. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ContentApiServer content = new ContentApiServer(new File("stubs/data/content"));
        ReflectionBackendServer backend = new ReflectionBackendServer("knmg-app", "local-secret",
                ReflectionBackendServer.loadUsers(new File("stubs/data/reflection/users.properties")));
        try {
            // The properties are set before the activity is built, so the app's settings already
            // point at the servers when it starts; each start() call yields the URL that gets
            // stored.
            System.setProperty("knmg.api.url", content.start());
            System.setProperty("reflection.api.url", backend.start());
            System.setProperty("reflection.client.id", "knmg-app");
            System.setProperty("reflection.client.secret", "local-secret");
            System.out.println("Stand-ins started: content API (standin.ContentApiServer) at "
                    + System.getProperty("knmg.api.url") + ", reflection backend (standin.ReflectionBackendServer) at "
                    + System.getProperty("reflection.api.url"));

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Fragment shown = null;
            // The loop runs at most 1000 rounds of about 10 ms each, roughly ten seconds in all.
            // After the limit, whatever fragment the container holds is printed, splash included.
            for (int i = 0; i < 1000 && (shown == null || shown instanceof SplashFragment); i++) {
                // Idling runs the work posted to the main thread, such as fragment transactions,
                // and the sleep lets work on other threads progress between rounds.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
                shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            }
            System.out.println("Screen: " + shown.getClass().getSimpleName());
            printTexts(shown.getView());
        } finally {
            content.stop();
            backend.stop();
            System.out.println("Stand-ins stopped.");
        }
    }

    /**
     * Walks the tree depth first in child order, printing each text indented by two spaces. A view
     * that isn't shown stops the walk there, so its whole subtree is skipped.
     */
    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
