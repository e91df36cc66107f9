/*
 * Robolectric tests that drive the messages, agenda, event, settings, personal info, feedback and
 * about screens through the running activity inherited from AppTestBase. Each test first rewrites
 * stub content files with write(), then opens Home with toHome() so that the first load picks that
 * content up; later changes only reach the app through a pull, the refresh button or a restart.
 * Results are read back from the views, from the database through db(), from the intents the
 * activity started and from Robolectric's toast and dialog shadows. The static builders msg,
 * calendar and event produce the JSON those stub files hold, and the view helpers turn list rows
 * and event rows into plain strings for assertions.
 */
package nl.galmefen.KNMG;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import nl.galmefen.KNMG.fragments.AboutFragment;
import nl.galmefen.KNMG.fragments.AgendaFragment;
import nl.galmefen.KNMG.fragments.EventFragment;
import nl.galmefen.KNMG.fragments.FeedbackFragment;
import nl.galmefen.KNMG.fragments.MapFragment;
import nl.galmefen.KNMG.fragments.MessageFragment;
import nl.galmefen.KNMG.fragments.MessagesFragment;
import nl.galmefen.KNMG.fragments.PersonalInfoFragment;
import nl.galmefen.KNMG.fragments.SettingsFragment;
import nl.galmefen.KNMG.models.Event;
import nl.galmefen.KNMG.models.Message;
import nl.galmefen.KNMG.models.Theme;
import nl.galmefen.KNMG.pulltorefresh.PullToRefreshBase;
import nl.galmefen.reflectionlib.fragments.LoginFragment;
import nl.galmefen.reflectionlib.fragments.PinEnterFragment;
import nl.galmefen.reflectionlib.fragments.SettingsAboutFragment;
import nl.galmefen.reflectionlib.fragments.SettingsSynchronisationFragment;
import nl.galmefen.reflectionlib.utils.LoginManager;

/** Jobs A8 to A15: messages, a message, agenda, event, settings, personal info, feedback, about. */
public class MessagesAgendaSettingsJobsTest extends AppTestBase {

    @Test
    public void messagesNewestFirstWithMarkersAndPullReloadsOnlyMessages() throws Exception {
        // Two messages, 30 and 2 days old, so the list must put Nieuw above Oud.
        write("messages.json", "[" + msg("Oud", 30, "") + "," + msg("Nieuw", 2, "") + "]");
        toHome();
        click(R.id.messages);
        // Both rows carry the unread marker, shown as " *" by the rows helper, because nothing has
        // been opened yet.
        assertEquals(asList("NIEUW *", "OUD *"), rows(R.id.message_list, R.id.title));
        // Position 2 opens OUD, the second message; the next assertion checks it.
        tap(R.id.message_list, 2);
        assertEquals("OUD", text(R.id.message_title2));
        back();
        // Only the opened message loses its marker; Nieuw stays unread.
        assertEquals(asList("NIEUW *", "OUD"), rows(R.id.message_list, R.id.title));

        // a new message and a new event on the server: pulling the list fetches the message alone
        write("messages.json", "[" + msg("Oud", 30, "") + "," + msg("Nieuw", 2, "") + "," + msg("Vers", 0, "") + "]");
        // The calendar is replaced by a single new event, yet the next assertions expect the
        // stub's 4 events to remain. The message list's pull must therefore reload messages and
        // leave events untouched.
        write("calendar.json", calendar(event(501, "Nieuw evenement", "{today+3}", "{today+3}", 12)));
        pull((PullToRefreshBase<?>) activity.findViewById(R.id.message_list), 400);
        assertEquals(asList("VERS *", "NIEUW *", "OUD"), rows(R.id.message_list, R.id.title));
        assertEquals(4, db().getEvents().size());

        // upgraded from the version whose messages had no deleted flag, the stored ones stay listed as they were
        SQLiteDatabase old = SQLiteDatabase.openDatabase(activity.getDatabasePath("knmg_db.db").getPath(), null, 0);
        old.execSQL("ALTER TABLE messages DROP COLUMN deleted");
        old.execSQL("ALTER TABLE events DROP COLUMN header_image");
        old.execSQL("ALTER TABLE events DROP COLUMN header_path");
        old.setVersion(4);
        old.close();
        pull((PullToRefreshBase<?>) activity.findViewById(R.id.message_list), 400);
        assertEquals(asList("VERS *", "NIEUW *", "OUD"), rows(R.id.message_list, R.id.title));
    }

    @Test
    public void messageShowsItselfMarkedReadAndPullsTheNextUntilNoMore() throws Exception {
        // Charlie is 3 days old, Bravo 2 and Alfa 1, so Alfa is newest and opens from row 1. Only
        // Alfa has a header image URL.
        write("messages.json", "[" + msg("Charlie", 3, "") + "," + msg("Bravo", 2, "")
                + "," + msg("Alfa", 1, "{host}/media/header.png") + "]");
        toHome();
        click(R.id.messages);
        tap(R.id.message_list, 1);
        // recreated, the message screen shows the same message
        recreate();
        assertEquals("ALFA", text(R.id.message_title2));
        assertEquals("Tekst Alfa", text(R.id.message_content).trim());
        assertNotNull(((ImageView) activity.findViewById(R.id.header_image)).getDrawable());
        // stored() reads the database, so this checks that the read flag was persisted and not
        // just shown.
        assertEquals(1, stored("Alfa").getRead());
        // issue 7: the first message offers the second as next
        assertEquals("BRAVO", text(R.id.next_message));

        // A negative pull moves to the next, older message: Alfa, then Bravo, then Charlie.
        pull(scrollView(), -400);
        assertEquals("BRAVO", text(R.id.message_title2));
        assertEquals(1, stored("Bravo").getRead());
        pull(scrollView(), -400);
        assertEquals("CHARLIE", text(R.id.message_title2));
        // Charlie is the oldest, so no next message is offered.
        assertEquals(View.GONE, visibility(R.id.go_to_next));
        pull(scrollView(), -400);
        assertEquals(activity.getString(R.string.no_more_messages), ShadowToast.getTextOfLatestToast());
        // pulling is now off: pulling again shows no second toast
        pull(scrollView(), -400);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("CHARLIE", text(R.id.message_title2));

        // issue 7: the last but one offers the last
        back();
        // Row 2 is Bravo, whose next message is Charlie, the last one.
        tap(R.id.message_list, 2);
        assertEquals("BRAVO", text(R.id.message_title2));
        assertEquals(View.VISIBLE, visibility(R.id.go_to_next));
        assertEquals("CHARLIE", text(R.id.next_message));
    }

    @Test
    public void deletingAMessageAsksFirstThenHidesIt() throws Exception {
        toHome();
        click(R.id.messages);
        tap(R.id.message_list, 1);
        String title = text(R.id.message_title2);

        // The first delete is declined: the message screen stays and the stub's three messages
        // remain stored.
        click(R.id.message_delete);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown() instanceof MessageFragment);
        assertEquals(3, db().getMessages().size());

        click(R.id.message_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming returns to the list. Both the static MainActivity.messageList and the
        // database then hold 2 messages, and the deleted title is gone from the rows.
        assertTrue(shown() instanceof MessagesFragment);
        assertFalse(rows(R.id.message_list, R.id.title).contains(title));
        assertEquals(2, MainActivity.messageList.size());
        assertEquals(2, db().getMessages().size());
    }

    @Test
    public void agendaListsEventsNotEndedByStartAndOpensOneMarkedRead() throws Exception {
        // Voorbij ended 5 days ago, Lopend runs from yesterday to tomorrow, and Later and
        // Binnenkort lie ahead. Binnenkort has zoom 0. The Home counter of 3 leaves out only the
        // ended event.
        write("calendar.json", calendar(event(501, "Voorbij", "{today-5}", "{today-5}", 12),
                event(502, "Later", "{today+30}", "{today+30}", 12), event(503, "Lopend", "{today-1}", "{today+1}", 12),
                event(504, "Binnenkort", "{today+10}", "{today+10}", 0)));
        toHome();
        assertEquals("3", text(R.id.agenda));
        click(R.id.agenda);
        assertTrue(shown() instanceof AgendaFragment);
        // recreated, the agenda lists the same events
        recreate();
        // The events are ordered by start date: Lopend (yesterday), Binnenkort (+10 days), Later
        // (+30 days).
        assertEquals(asList("LOPEND *", "BINNENKORT *", "LATER *"), rows(R.id.agenda_list, R.id.event_title));

        tap(R.id.agenda_list, 2);
        assertTrue(shown() instanceof EventFragment);
        assertEquals("BINNENKORT", text(R.id.e_title));
        // no route row without complete coordinates (zoom 0 here)
        assertFalse(eventRows().containsKey(activity.getString(R.string.route)));
        // Opening Binnenkort marked it read, so the unread count drops from 3 to 2.
        assertEquals(2, db().getUnreadEventsCount());
        back();
        assertEquals(asList("LOPEND *", "BINNENKORT", "LATER *"), rows(R.id.agenda_list, R.id.event_title));

        // a new event with the title of a stored one gets its own location, so its route row shows
        write("calendar.json", calendar(event(505, "Lopend", "{today+20}", "{today+20}", 12)));
        // The first back returned to the agenda; this one returns to Home, whose refresh button
        // reloads the rewritten calendar.
        back();
        click(R.id.main_menu_refresh);
        click(R.id.agenda);
        tap(R.id.agenda_list, 3);
        assertTrue(eventRows().containsKey(activity.getString(R.string.route)));
    }

    @Test
    public void eventShowsRowsRouteMapAndSubscribesWithAValidEmail() throws Exception {
        // The e-mail stored under "email" in the "MainActivity" preferences prefills the
        // subscription field.
        prefs().putString("email", "arts@example.org").commit();
        toHome();
        click(R.id.agenda);
        tap(R.id.agenda_list, 1);
        // recreated, the event shows again
        recreate();
        assertEquals("CURSUS COMMUNICATIE", text(R.id.e_title));
        Map<String, View> rows = eventRows();
        // These values come from the stub calendar's event that opens first in the agenda.
        assertEquals("09:00 - 17:00", value(rows, R.string.time));
        assertEquals("Rotterdam", value(rows, R.string.location));
        assertEquals("Communicatie", value(rows, R.string.topic));
        assertEquals("12", value(rows, R.string.acc_points));
        assertEquals("ABAN", value(rows, R.string.acc_organization));
        WebView content = (WebView) activity.findViewById(R.id.content);
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("Twee dagen oefenen"));
        EditText email = (EditText) activity.findViewById(R.id.email_address);
        assertEquals("arts@example.org", email.getText().toString());

        // The address is rejected: a toast shows, the subscribed flag stays 0 and no mail activity
        // is started.
        email.setText("arts@example");
        click(R.id.send);
        assertEquals("Invalid email", ShadowToast.getTextOfLatestToast());
        assertEquals(0, storedEvent("Cursus communicatie").getSubsctibed());
        assertNull(shadowOf(activity).getNextStartedActivity());

        email.setText("lid@example.org");
        click(R.id.send);
        assertEquals(1, storedEvent("Cursus communicatie").getSubsctibed());
        assertEquals(View.VISIBLE, visibility(R.id.thank_you));
        // mail() unwraps the chooser. The mailto part holds the events address, the subject
        // string, and a body that starts with the typed address and a newline.
        String mail = mail().getData().getSchemeSpecificPart();
        assertTrue(mail, mail.startsWith("agenda@example.org?subject=" + activity.getString(R.string.email_event_subject)
                + "&body=lid@example.org\n"));
        assertTrue(mail, mail.contains("https://www.example.org/aanmelden/403"));

        // Tapping the route row's value opens the map. Its marker and camera use the stored
        // coordinates, with the camera at zoom 15.
        rows.get(activity.getString(R.string.route)).findViewById(R.id.value).performClick();
        idle();
        assertTrue(shown() instanceof MapFragment);
        GoogleMap map = ((MapView) shown().getView().findViewById(R.id.map)).getMap();
        MarkerOptions marker = map.getMarkers().get(0);
        assertEquals(51.9244, marker.getPosition().latitude, 1e-9);
        assertEquals(4.4777, marker.getPosition().longitude, 1e-9);
        assertEquals(51.9244, map.getCameraTarget().latitude, 1e-9);
        assertEquals(15f, map.getCameraZoom(), 0f);
    }

    @Test
    public void settingsRowsOpenTheirScreens() throws Exception {
        toHome();
        click(R.id.settings);
        // The null entry skips row 1 in the loop; that row is tapped last, for the reason given
        // below.
        Class<?>[] screens = {PersonalInfoFragment.class, null, FeedbackFragment.class, AboutFragment.class,
                SettingsAboutFragment.class};
        for (int row = 0; row < screens.length; row++) {
            if (screens[row] == null)
                continue;
            tap(R.id.settings_list, row);
            assertEquals(screens[row], shown().getClass());
            back();
            assertTrue(shown() instanceof SettingsFragment);
        }
        // myData has started: from here on the activity is never paused
        tap(R.id.settings_list, 1);
        assertTrue(shown() instanceof SettingsSynchronisationFragment);
    }

    @Test
    public void personalInfoSetsGroupAndSalutationAndLeadsToPinAndLogin() throws Exception {
        toHome();
        click(R.id.settings);
        tap(R.id.settings_list, 0);
        ViewGroup groups = (ViewGroup) activity.findViewById(R.id.groups);
        // Row 1 is checked because it holds the group chosen by toHome().
        assertTrue(box(groups, 1).isChecked());
        groups.getChildAt(3).performClick();
        // Checking row 3 clears row 1, so only one group is selected at a time. The menu switches
        // at once to that group's themes.
        assertFalse(box(groups, 1).isChecked());
        assertTrue(box(groups, 3).isChecked());
        List<String> menu = rows(R.id.left_drawer, R.id.title);
        assertTrue(menu.contains("BEGELEIDING"));
        assertFalse(menu.contains("COMMUNICATIE"));
        ViewGroup genders = (ViewGroup) activity.findViewById(R.id.genders);
        genders.getChildAt(3).performClick();
        assertEquals(activity.getString(R.string.madam), activity.getGender());
        assertTrue(box(genders, 3).isChecked());
        back();
        back();
        Adapter home = ((ListView) activity.findViewById(R.id.options)).getAdapter();
        List<String> themes = new ArrayList<>();
        // The first and last Home rows are the search and myData rows, so only the rows between
        // them are cast to Theme.
        for (int i = 1; i < home.getCount() - 1; i++)
            themes.add(((Theme) home.getItem(i)).getTitle());
        Collections.sort(themes);
        assertEquals(asList("Begeleiding", "Beroepshouding"), themes);

        click(R.id.settings);
        tap(R.id.settings_list, 0);
        // While logged out, the logout button is hidden. The login and change-PIN buttons open the
        // library's screens.
        assertEquals(View.GONE, visibility(R.id.settings_persona_data_logout_button));
        click(R.id.settings_persona_data_login_button);
        assertTrue(shown() instanceof LoginFragment);
        back();
        click(R.id.personal_data_change_pin);
        assertTrue(shown() instanceof PinEnterFragment);
        back();

        // signed in (as a guest): logging out asks first, and "no" keeps the account
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("USE_GUEST_ACCOUNT", true).commit();
        back();
        tap(R.id.settings_list, 0);
        assertEquals(View.GONE, visibility(R.id.settings_persona_data_login_button));
        // The logout button asks for confirmation; answering no must leave LoginManager reporting
        // a logged-in account.
        click(R.id.settings_persona_data_logout_button);
        assertEquals(activity.getString(R.string.settings_personal_data_confirm_logout_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new LoginManager(activity).isLoggedIn());
    }

    // A13 and A14: the name and e-mail typed on personal info prefill feedback; an invalid e-mail is not stored.
    @Test
    public void feedbackIsPrefilledFromPersonalInfoAndMailedToTheFeedbackAddress() throws Exception {
        // contact.json supplies the feedback address that the mail is sent to.
        write("contact.json", "{\"FeedbackEmail\": \"reacties@example.org\", \"EventsEmail\": \"agenda@example.org\"}");
        toHome();
        click(R.id.settings);
        tap(R.id.settings_list, 0);
        type(R.id.first_name, "Anna");
        type(R.id.last_name, "Jansen");
        type(R.id.email, "anna@example.org");
        back();
        tap(R.id.settings_list, 0);
        // The second visit types an invalid address; feedback must still show the earlier valid
        // one.
        type(R.id.email, "anna@example");
        back();
        tap(R.id.settings_list, 2);
        assertEquals("Anna Jansen", text(R.id.name));
        assertEquals("anna@example.org", text(R.id.email));
        ((EditText) activity.findViewById(R.id.text)).setText("Goede app");
        click(R.id.send);
        Intent mail = mail();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The subject is the full name, and the body is the e-mail address, a newline and the
        // typed text.
        assertEquals("reacties@example.org?subject=Anna Jansen&body=anna@example.org\nGoede app",
                mail.getData().getSchemeSpecificPart());
        assertTrue(shown() instanceof SettingsFragment);
    }

    @Test
    public void aboutShowsTheStoredAboutPage() throws Exception {
        // Two pages are stored; the about screen must show only the "Over" page.
        write("pages.json", "[{\"Title\": \"Disclaimer\", \"Text\": \"<p>Geen rechten.</p>\"},"
                + "{\"Title\": \"Over\", \"Text\": \"<p>Over deze proefapp.</p>\"}]");
        toHome();
        click(R.id.settings);
        tap(R.id.settings_list, 3);
        String html = shadowOf((WebView) activity.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<p>Over deze proefapp.</p>"));
        assertFalse(html.contains("Geen rechten."));
    }

    private static String msg(String title, int daysAgo, String image) {
        // Dates use the {today-n}T09:00:00 form that addMessage also writes. For example, daysAgo
        // 3 gives "{today-3}T09:00:00", and create and update dates are equal.
        String date = "{today-" + daysAgo + "}T09:00:00";
        return "{\"Title\": \"" + title + "\", \"MessageText\": \"<p>Tekst " + title + "</p>\", \"HeaderImage\": \""
                + image + "\", \"CreateDate\": \"" + date + "\", \"UpdateDate\": \"" + date + "\"}";
    }

    private static String calendar(String... events) {
        return "{\"Title\": \"Agenda\", \"Text\": \"\", \"Events\": [" + String.join(",", events) + "]}";
    }

    private static String event(int id, String title, String start, String end, int zoom) {
        // Every event runs from 09:00 on the start date to 17:00 on the end date at fixed
        // coordinates 52.1, 5.1. Only the zoom varies, and the agenda test passes 0 to check that
        // the route row is left out.
        return "{\"Id\": " + id + ", \"Title\": \"" + title + "\", \"StartDate\": \"" + start + "T09:00:00\", \"EndDate\": \""
                + end + "T17:00:00\", \"LocationCoords\": {\"Latitude\": 52.1, \"Longitude\": 5.1, \"Zoom\": " + zoom + "}}";
    }

    private SharedPreferences.Editor prefs() {
        // Returns an editor on the "MainActivity" preferences file; the caller must commit for the
        // app to see the value.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** The titles of the list's rows below its header, with " *" where the unread marker shows. */
    private List<String> rows(int listId, int titleId) {
        ListView list = list(listId);
        // Unwrapping the HeaderViewListAdapter skips header rows, so index 0 is the first data
        // row, unlike the positions passed to tap().
        Adapter a = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> result = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            // Lists without an event_new_image view in their rows get no marker suffix; the null
            // check covers them.
            View marker = row.findViewById(R.id.event_new_image);
            result.add(((TextView) row.findViewById(titleId)).getText()
                    + (marker != null && marker.getVisibility() == View.VISIBLE ? " *" : ""));
        }
        return result;
    }

    private static CheckBox box(ViewGroup rows, int index) {
        return (CheckBox) rows.getChildAt(index).findViewById(R.id.user_selection);
    }

    /** The event's rows by their key. */
    private Map<String, View> eventRows() {
        Map<String, View> result = new HashMap<>();
        ViewGroup c = (ViewGroup) activity.findViewById(R.id.event_content);
        for (int i = 0; i < c.getChildCount(); i++) {
            // Only children with a key view are collected, so other content rows are skipped. A
            // repeated label would keep the later row.
            TextView key = (TextView) c.getChildAt(i).findViewById(R.id.key);
            if (key != null)
                result.put(key.getText().toString(), c.getChildAt(i));
        }
        return result;
    }

    private String value(Map<String, View> rows, int key) {
        return ((TextView) rows.get(activity.getString(key)).findViewById(R.id.value)).getText().toString();
    }

    /** The mail intent inside the chooser that the app started. */
    private Intent mail() {
        // Each call consumes the next started activity, so two mails need two calls. It also
        // asserts that the app wrapped the mail in a chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private Message stored(String title) {
        for (Message m : db().getMessages())
            if (m.getTitle().equals(title))
                return m;
        // Fails the test with the missing title instead of returning null.
        throw new AssertionError("no message " + title);
    }

    private Event storedEvent(String title) {
        for (Event e : db().getEvents())
            if (e.getTitle().equals(title))
                return e;
        // Matches titles exactly against the stored events, so "Cursus communicatie" must match
        // the stub's capitalisation.
        throw new AssertionError("no event " + title);
    }
}
