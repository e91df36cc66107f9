/*
 * Drives the reflection library's account flows from MainActivity's myData entry against the
 * ReflectionBackendServer that AppTestBase provides as backend. The flows are: first login with
 * terms and PIN setup, guest accounts, returning with PIN checks and lockout, forgotten PIN,
 * synchronisation settings, logout and login again, and LoginTask called directly. State from an
 * earlier start is written through LoginManager and the database before myData is opened: guest
 * flag, accepted terms, PIN, saved login info and notes. The backend's record of uploads tells
 * which user a token belongs to.
 */
package nl.galmefen.reflectionlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import nl.galmefen.KNMG.AppTestBase;
import nl.galmefen.KNMG.fragments.SettingsFragment;
import nl.galmefen.reflectionlib.fragments.CreateGuestAccountFragment;
import nl.galmefen.reflectionlib.fragments.LoginFragment;
import nl.galmefen.reflectionlib.fragments.MainMenuFragment;
import nl.galmefen.reflectionlib.fragments.PinCorrectFragment;
import nl.galmefen.reflectionlib.fragments.PinEnterFragment;
import nl.galmefen.reflectionlib.fragments.SettingsSynchronisationFragment;
import nl.galmefen.reflectionlib.fragments.TermsAndConditionsFragment;
import nl.galmefen.reflectionlib.model.LoginInfo;
import nl.galmefen.reflectionlib.model.MediaVO;
import nl.galmefen.reflectionlib.task.LoginTask;
import nl.galmefen.reflectionlib.task.MultiPartUtility;
import nl.galmefen.reflectionlib.utils.BackendApi;
import nl.galmefen.reflectionlib.utils.LoginManager;

/** myData's account jobs (R1, R2, R7, R8, R11, R12), each from MainActivity's myData row. Never pauses. */
public class AccountJobsTest extends AppTestBase {

    @Test
    public void firstUseLogsInAcceptsTermsAndSetsAPin() throws Exception {
        openMyData();
        WebView web = (WebView) activity.findViewById(R.id.login_web_view);
        assertEquals(BackendApi.getAuthenticationUrl(), shadowOf(web).getLastLoadedUrl());
        signIn();
        assertTrue(shown() instanceof TermsAndConditionsFragment);
        click(R.id.terms_and_conditions_accept_button);
        assertEquals(activity.getString(R.string.terms_and_conditions_accept_terms_checkbox_not_checked_error),
                ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof TermsAndConditionsFragment);
        acceptTerms();
        pin("12");
        // After two digits, the second dot is filled and the third is still empty.
        assertEquals(Arrays.asList(R.drawable.dot_bar_filled, R.drawable.dot_bar), Arrays.asList(dot(R.id.pin_2), dot(R.id.pin_3)));
        pin(PIN);
        assertEquals(activity.getString(R.string.pin_enter_repeate_pin_label), label());
        pin("54321");
        // A repeat that doesn't match shows the dialog and goes back to choosing a PIN, so the PIN
        // has to be typed twice again.
        assertEquals("De twee pincodes zijn niet gelijk", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(activity.getString(R.string.pin_enter_change_pin_label), label());
        pin(PIN);
        pin(PIN);
        assertTrue(shown() instanceof PinCorrectFragment);
        LoginManager login = new LoginManager(activity);
        assertTrue(login.isPinCorrect(PIN));
        assertFalse(login.isGuestUser());
        assertEquals(USER, login.getCurrentUser(database()));
        // The stored token belongs to USER, because the backend files an upload made with it under
        // that name.
        assertEquals(USER, uploadAs(login.getAccessToken(database())));
        click(R.id.pin_enter_finish_button);
        assertTrue(shown() instanceof MainMenuFragment);
    }

    @Test
    public void guestAccountSkipsTheLogin() throws Exception {
        openMyData();
        click(R.id.login_create_new_account);
        assertTrue(shown() instanceof CreateGuestAccountFragment);
        click(R.id.create_guest_accont_confirm_button);
        assertTrue(shown() instanceof TermsAndConditionsFragment);
        assertTrue(new LoginManager(activity).isGuestUser());
        acceptTerms();
        assertEquals(activity.getString(R.string.pin_enter_change_pin_label), label());
    }

    @Test
    public void returnAsksThePinRemovesOldMediaAndUploads() throws Exception {
        toMainMenu();
        note("old", 20);
        note("new", 0);
        // The count is taken here because earlier steps may already have uploaded. Exactly one
        // more upload is expected.
        int uploads = backend.getUploads().size();
        openMyData();
        // Wi-Fi is reported connected while the PIN screen is still showing, so the upload may run
        // once the PIN is accepted.
        network(ConnectivityManager.TYPE_WIFI, true);
        assertEquals(activity.getString(R.string.pin_enter_enter_pin_label), label());
        // A wrong PIN keeps the user on the entry screen with the wrong-PIN label.
        pin("99999");
        assertEquals(activity.getString(R.string.pin_enter_enter_pin_wrong_label), label());
        pin(PIN);
        assertTrue(shown() instanceof MainMenuFragment);
        List<MediaVO> media = database().getMediaFiles(null);
        assertEquals(1, media.size());
        assertEquals("new", media.get(0).getTitle());
        assertTrue(media.get(0).isUploaded());
        assertEquals(uploads + 1, backend.getUploads().size());
    }

    @Test
    public void thirdWrongPinLocksForAnHour() throws Exception {
        prepareGuest();
        openMyData();
        pin("11111");
        pin("22222");
        assertTrue(shown() instanceof PinEnterFragment);
        pin("33333");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.pin_enter_wrong_pin_dialog_text), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(activity.isFinishing());
        openMyData();
        // Opening myData again while the lock holds shows the locked message instead of PIN entry.
        assertEquals(activity.getString(R.string.message_pin_locked), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void forgottenPinLogsInAfreshAndRemovesAnotherUsersMedia() throws Exception {
        prepareGuest();
        openMyData();
        LoginInfo earlier = new LoginInfo();
        earlier.setAccessToken("old-token");
        earlier.setUserName("someone-else");
        LoginManager login = new LoginManager(activity);
        login.saveLoginInformaion(database(), earlier);
        note("theirs", 0);
        click(R.id.pin_enter_forgotten_pin);
        assertTrue(shown() instanceof LoginFragment);
        signIn();
        assertFalse(login.isPinConfigured());
        assertEquals(activity.getString(R.string.pin_enter_change_pin_label), label());
        assertEquals(USER, uploadAs(login.getAccessToken(database())));
        assertTrue(database().getMediaFiles(null).isEmpty());
    }

    @Test
    public void synchronisationSettingsAreSavedAndRemoveAllDataAsksThePin() throws Exception {
        toMainMenu();
        note("unsent", 0);
        int uploads = backend.getUploads().size();
        settingsRow(1);
        assertTrue(shown() instanceof SettingsSynchronisationFragment);
        tapOption(R.id.remove_data_every_month, R.id.remove_data_every_2_weeks, "REMOVE_DATA_PERIOD", "EVERY_MONTH");
        tapOption(R.id.synchronise_over_wifi_and_mobile_network, R.id.synchronise_over_wifi_only, "SYNCHRONISATION_TYPE", "WIFI_AND_MOBILE");
        tapOption(R.id.notifications_every_week, R.id.notifications_switched_off, "NOTIFICATION_PERIOD", "EVERY_WEEK");
        // Wi-Fi is off and only mobile data is on, so the upload awaited below happens only
        // because WIFI_AND_MOBILE was chosen.
        network(ConnectivityManager.TYPE_WIFI, false);
        network(ConnectivityManager.TYPE_MOBILE, true);
        // Taken before saving, so the weekly notification alarm is expected at now + 604,800,000
        // ms, within one minute either way.
        long now = System.currentTimeMillis();
        click(R.id.save_button);
        assertTrue(shown() instanceof SettingsFragment);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        long week = 7L * 24 * 60 * 60 * 1000;
        assertEquals(now + week, alarms.peekNextScheduledAlarm().triggerAtTime, 60 * 1000);
        waitFor(() -> backend.getUploads().size() == uploads + 1);
        assertTrue(database().getMediaFiles(null).get(0).isUploaded());

        settingsRow(1);
        click(R.id.remove_all_data_now);
        assertEquals(activity.getString(R.string.settings_synchronisation_delete_all_data_text),
                message(ShadowAlertDialog.getLatestAlertDialog()));
        // After confirming, a wrong PIN keeps both the PIN screen and the data; only the right PIN
        // deletes the media.
        answer(DialogInterface.BUTTON_POSITIVE);
        pin("99999");
        assertTrue(shown() instanceof PinEnterFragment);
        assertEquals(1, database().getMediaFiles(null).size());
        pin(PIN);
        assertTrue(database().getMediaFiles(null).isEmpty());
    }

    @Test
    public void personalDataChangesThePin() throws Exception {
        toMainMenu();
        openMyData();
        // Two wrong PINs followed by the right one don't lock. The wrong PIN in the change-PIN
        // step that follows doesn't lock either, and only brings up the wrong-PIN label.
        pin("11111");
        pin("22222");
        pin(PIN);
        settingsRow(0);
        click(R.id.personal_data_change_pin);
        pin("99999");
        assertEquals(activity.getString(R.string.pin_enter_enter_pin_wrong_label), label());
        pin(PIN);
        pin("24680");
        assertEquals(activity.getString(R.string.pin_enter_repeate_pin_label), label());
        pin("13579");
        // A mismatched repeat shows the repeat-wrong label and leaves the old PIN in force until
        // the new one is confirmed.
        assertEquals(activity.getString(R.string.pin_enter_repeate_pin_wrong_label), label());
        LoginManager login = new LoginManager(activity);
        assertTrue(login.isPinCorrect(PIN));
        pin("24680");
        pin("24680");
        assertTrue(shown() instanceof MainMenuFragment);
        assertTrue(login.isPinCorrect("24680"));
        assertFalse(login.isPinCorrect(PIN));
        try {
            // The old PIN no longer matches, so changePin throws IllegalArgumentException and
            // keeps the current PIN.
            login.changePin(PIN, "11111");
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(login.isPinCorrect("24680"));
        }
    }

    @Test
    public void personalDataLogsOutRemovingTheMediaAndLogsInAgain() throws Exception {
        toMainMenu();
        note("mine", 0);
        settingsRow(0);
        click(R.id.settings_persona_data_logout_button);
        answer(DialogInterface.BUTTON_POSITIVE);
        LoginManager login = new LoginManager(activity);
        assertFalse(login.isLoggedIn());
        assertNull(login.getAccessToken(database()));
        assertTrue(database().getMediaFiles(null).isEmpty());
        activity.onBackPressed();
        settingsRow(0);
        click(R.id.settings_persona_data_login_button);
        assertTrue(shown() instanceof LoginFragment);
        signIn();
        pin(PIN);
        assertTrue(shown() instanceof MainMenuFragment);
        assertTrue(login.isLoggedIn());
        assertEquals(USER, uploadAs(login.getAccessToken(database())));
    }

    @Test
    public void aboutShowsTheAboutText() throws Exception {
        prepareGuest();
        openMyData();
        pin(PIN);
        // Settings row 4 is About. The expected text is the string resource passed through
        // Html.fromHtml, so its markup is stripped as on screen.
        settingsRow(4);
        assertEquals(Html.fromHtml(activity.getString(R.string.settings_about_text)).toString(), text(R.id.settings_about_text));
    }

    @Test
    public void loginTaskGivesTheBackendsTokenOrAnError() throws Exception {
        // Slot 0 receives the token and slot 1 the error title. Each execute() is followed by
        // idle() so the listener has been called before the asserts.
        final String[] result = new String[2];
        LoginTask.LoginListener listener = new LoginTask.LoginListener() {
            @Override
            public void onSuccess(String token) {
                result[0] = token;
            }

            @Override
            public void onError(String title) {
                result[1] = title;
            }
        };
        new LoginTask("knmg", USER, PASSWORD, listener).execute();
        idle();
        assertNull(result[1]);
        assertEquals(USER, uploadAs(result[0]));
        // Cleared so that the null checked after the wrong password comes from the second run.
        result[0] = null;
        new LoginTask("knmg", USER, "wrong", listener).execute();
        idle();
        assertNull(result[0]);
        // With a wrong password, the backend's error text is passed to onError and no token is
        // delivered.
        assertEquals("The grant is invalid or has expired.", result[1]);
    }

    /** A guest who accepted the terms and set the PIN on an earlier start. */
    private void prepareGuest() {
        // Written through the application context before myData is opened, so the activity finds a
        // guest with accepted terms and PIN already set.
        LoginManager login = new LoginManager(RuntimeEnvironment.getApplication());
        login.setUseGuestAccount();
        login.setAcceptedTerms();
        login.setPin(PIN);
    }

    private int dot(int id) {
        // The resource id the dot's drawable was created from tells dot_bar_filled apart from
        // dot_bar.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String label() {
        // Fails first if the PIN screen isn't the one shown.
        assertTrue(shown() instanceof PinEnterFragment);
        return text(R.id.pin_enter_label);
    }

    /** Taps an option: saved at once, with the check mark moved from the default to it. */
    private void tapOption(int option, int byDefault, String key, String value) {
        assertTrue(checked(byDefault));
        click(option);
        assertEquals(value, PreferenceManager.getDefaultSharedPreferences(activity).getString(key, null));
        assertTrue(checked(option));
        assertFalse(checked(byDefault));
    }

    private boolean checked(int id) {
        // The check mark is the right-hand compound drawable, index 2 of left, top, right and
        // bottom.
        return ((TextView) activity.findViewById(id)).getCompoundDrawables()[2] != null;
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private void note(String title, int daysAgo) {
        MediaVO note = new MediaVO(MediaVO.MediaType.NOTE);
        note.setTitle(title);
        Calendar created = Calendar.getInstance();
        // Moves today's date back daysAgo days, so 20 gives a note created twenty days ago.
        created.add(Calendar.DAY_OF_YEAR, -daysAgo);
        note.setCreatedOn(created);
        database().saveMedia(note);
    }

    /** Uploads a small file with the token; answers the user the backend filed it under. */
    private String uploadAs(String token) throws Exception {
        // The token travels as the access_token query parameter. The answer is the user name of
        // the last upload the backend recorded, so this upload must be the latest one.
        MultiPartUtility upload = new MultiPartUtility(RuntimeEnvironment.getApplication(),
                BackendApi.getUploadFileUrl() + "?access_token=" + token, "UTF-8");
        upload.addFilePart("fileupload", File.createTempFile("token", ".txt"));
        upload.finish();
        return backend.getUploads().get(backend.getUploads().size() - 1).getUserName();
    }
}
