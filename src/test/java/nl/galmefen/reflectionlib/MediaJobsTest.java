/*
 * Robolectric tests that drive the app's media jobs from the main menu: writing notes, recording
 * audio, taking photos and videos through a camera app, listing and sorting media, swipe deletion,
 * wifi uploads with token refresh, reminder alarms, file encryption and the database. They share
 * the inherited activity, backend and database(), and each UI test calls toMainMenu() before any
 * click. Helpers seed encrypted rows straight into the database, decrypt stored files back into
 * bytes, and read list rows as titles or date headers, so assertions can check what was stored as
 * well as what was shown.
 */
package nl.galmefen.reflectionlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import nl.galmefen.KNMG.AppTestBase;
import nl.galmefen.reflectionlib.adapter.MediaListAdapter;
import nl.galmefen.reflectionlib.db.DatabaseAdapter;
import nl.galmefen.reflectionlib.fragments.AudioFileNameFragment;
import nl.galmefen.reflectionlib.fragments.AudioFileSavedFragment;
import nl.galmefen.reflectionlib.model.ListRowVO;
import nl.galmefen.reflectionlib.model.MediaVO;
import nl.galmefen.reflectionlib.model.MediaVO.MediaType;
import nl.galmefen.reflectionlib.utils.LoginManager;
import nl.galmefen.reflectionlib.utils.SecurityUtils;
import standin.ReflectionBackendServer;

/** myData's media jobs (R3-R6, R9, R10) and the rules under them, from the main menu on. */
public class MediaJobsTest extends AppTestBase {

    /**
     * One day in milliseconds, 86,400,000; even 3 * DAY (259,200,000) stays within int range, so
     * seed() can take it as msAgo.
     */
    private static final int DAY = 24 * 60 * 60 * 1000;

    /**
     * Reads rows of one type back from the database on every call, so assertions see what was
     * stored rather than what a screen holds.
     */
    private List<MediaVO> stored(MediaType type) {
        return database().getMediaFiles(type);
    }

    /**
     * Each call makes a new uniquely named file in the app cache dir, so a plain copy and an
     * encrypted copy never collide.
     */
    private static File temp() throws Exception {
        return File.createTempFile("media", null, RuntimeEnvironment.getApplication().getCacheDir());
    }

    /**
     * Decrypts the row's stored file into a fresh temp file using the row's own key and returns
     * the plain bytes; a null first argument is what every call in these tests passes.
     */
    private static byte[] decrypted(MediaVO media) throws Exception {
        File plain = temp();
        SecurityUtils.decrypt(null, new File(media.getFile()), plain, media.getKey());
        return Files.readAllBytes(plain.toPath());
    }

    /**
     * Drives the full UI path for one note; it ends on the saved screen's new-item button, and the
     * next call starts again at the menu's note button, so repeated calls rely on that button
     * leading back there.
     */
    private void saveNote(String text) {
        click(R.id.main_menu_create_note);
        type(R.id.note_edit, text);
        click(R.id.title_bar_right_button);
        click(R.id.audio_saved_button_new_audio);
    }

    /** A media row made by the test, its content encrypted with the row's own key. */
    private MediaVO seed(MediaType type, String title, int msAgo, boolean uploaded, byte[] content) throws Exception {
        MediaVO media = new MediaVO(type);
        media.setTitle(title);
        // Moving createdOn back sets which date header the row falls under: 2 * DAY puts it two
        // days before today, while 0 or 1 ms keeps it under today's header.
        media.getCreatedOn().add(Calendar.MILLISECOND, -msAgo);
        media.setUploaded(uploaded);
        // An upload time is set only for uploaded rows; the list's last-synchronisation text is
        // read from it.
        media.setUploadedOn(uploaded ? Calendar.getInstance() : null);
        // With null content the row gets no key and no file, as for notes or a photo that only
        // needs a title in the list.
        if (content != null) {
            File plain = temp();
            Files.write(plain.toPath(), content);
            // Key and file name both come from the title, so two seeds with the same title in one
            // test would write to the same file.
            media.setKey("key-" + title);
            media.setFile(new File(activity.getFilesDir(), title).getAbsolutePath());
            SecurityUtils.encrypt(null, plain, new File(media.getFile()), media.getKey());
        }
        // saveMedia returns the new row id; storing it back lets tests match rows by id later.
        media.setId(database().saveMedia(media));
        return media;
    }

    /**
     * The list of whichever media screen is shown at the time of the call.
     */
    private ListView list() {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /**
     * A row without media is a date header and yields its date text; any other row yields its
     * title, so ordering can be compared as one list of strings.
     */
    private static String row(ListView list, int position) {
        ListRowVO row = ((MediaListAdapter) list.getAdapter()).getItem(position);
        return row.getMediaVO() == null ? row.getDate() : row.getMediaVO().getTitle();
    }

    @Test
    public void noteIsSavedShownEditedAndMadeAnEvent() throws Exception {
        toMainMenu();
        click(R.id.main_menu_create_note);
        assertEquals(activity.getString(R.string.note_edit_save_button), text(R.id.title_bar_right_button));
        // Saving empty text must show the error toast and store nothing.
        click(R.id.title_bar_right_button);
        assertEquals(activity.getString(R.string.note_edit_text_is_empty_error), ShadowToast.getTextOfLatestToast());
        assertTrue(stored(MediaType.NOTE).isEmpty());

        type(R.id.note_edit, "Talk to the patient. Then more");
        click(R.id.title_bar_right_button);
        assertTrue(shown() instanceof AudioFileSavedFragment);
        MediaVO note = stored(MediaType.NOTE).get(0);
        assertEquals("Talk to the patient. Then more", note.getTitle());

        click(R.id.audio_saved_button_to_my_audio);
        // Two rows: today's date header at position 0 and the note at position 1.
        assertEquals(2, list().getCount());
        list().performItemClick(null, 1, 0);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.note_view_container).getVisibility());
        assertEquals(activity.getString(R.string.note_edit_edit_button), text(R.id.title_bar_right_button));
        click(R.id.note_edit_calendar);
        // The calendar event takes only the first sentence: "Talk to the patient. Then more" gives
        // "Talk to the patient".
        assertEquals("Talk to the patient", shadowOf(activity).getNextStartedActivity().getStringExtra("title"));

        // The edit button turns into the save button; saving then updates the same row (same id,
        // one note) instead of adding another.
        click(R.id.title_bar_right_button);
        assertEquals(activity.getString(R.string.note_edit_save_button), text(R.id.title_bar_right_button));
        type(R.id.note_edit, "Talk to the family");
        click(R.id.title_bar_right_button);
        List<MediaVO> notes = stored(MediaType.NOTE);
        assertEquals(1, notes.size());
        assertEquals(note.getId(), notes.get(0).getId());
        assertEquals("Talk to the family", notes.get(0).getTitle());
    }

    @Test
    public void audioIsRecordedWithPauseAndStoredEncryptedAsWav() throws Exception {
        // Bytes the fake microphone may still hand out; each burst is 8820 bytes.
        final AtomicInteger budget = new AtomicInteger(8820);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // The source gives at most the remaining budget and returns 0 once it is spent,
                // sleeping 1 ms so the recording thread does not spin while waiting.
                int n = Math.min(size, budget.get());
                if (n == 0) {
                    SystemClock.sleep(1);
                }
                Arrays.fill(data, offset, offset + n, (byte) 7);
                budget.addAndGet(-n);
                return n;
            }
        });
        toMainMenu();
        click(R.id.main_menu_create_audio);
        click(R.id.audio_recording_button);
        // Pausing only after the whole first burst has been read makes the recorded size exact.
        waitFor(() -> budget.get() == 0);
        click(R.id.audio_recording_button);
        assertEquals(activity.getString(R.string.resume_audio_recording), text(R.id.action_desctiption_text));
        // Refill for a second burst after resuming, so the file must hold both: 2 × 8820 = 17640
        // bytes.
        budget.set(8820);
        click(R.id.audio_recording_button);
        waitFor(() -> budget.get() == 0);
        click(R.id.save_button);
        assertTrue(shown() instanceof AudioFileNameFragment);
        // The second save keeps the default name, which is checked below to be a time and date.
        click(R.id.save_button);
        assertTrue(shown() instanceof AudioFileSavedFragment);

        MediaVO audio = stored(MediaType.AUDIO).get(0);
        assertTrue(audio.getTitle().matches("\\d\\d:\\d\\d:\\d\\d \\d\\d/\\d\\d/\\d{4}"));
        // The two bursts, 17640 bytes in all, come out as a length of 200.
        assertEquals(200, audio.getLength());
        assertTrue(audio.getFile().startsWith(activity.getFilesDir().getPath()) && audio.getFile().endsWith(".wav"));
        // The file on disk must not contain the WAVE marker, showing it was stored encrypted.
        assertFalse(new String(Files.readAllBytes(new File(audio.getFile()).toPath()), "ISO-8859-1").contains("WAVE"));
        byte[] wav = decrypted(audio);
        assertEquals("RIFF", new String(wav, 0, 4, "ISO-8859-1"));
        // A 44-byte WAV header plus the 17640 recorded bytes, so nothing from before the pause was
        // dropped.
        assertEquals(44 + 17640, wav.length);
        assertEquals(7, wav[wav.length - 1]);
        // No plain working copy may remain in the external AUDIO dir.
        assertEquals(0, activity.getExternalFilesDir("AUDIO").list().length);
    }

    @Test
    public void cameraResultsAreCopiedNamedAndStoredEncryptedWithAPreview() throws Exception {
        toMainMenu();
        // A fake camera activity that handles both capture actions, so the app's capture intents
        // resolve to it.
        ComponentName camera = new ComponentName("camera.app", "camera.app.Camera");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addAction(MediaStore.ACTION_VIDEO_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capture);
        // the camera app's row for the file it made
        final File[] taken = new File[1];
        shadowOf(activity.getContentResolver()).setCursor(new BaseCursor() {
            @Override public int getColumnIndexOrThrow(String column) { return 0; }
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return taken[0].getPath(); }
            @Override public void close() { }
        });
        Uri result = Uri.parse("content://camera.app/1");

        taken[0] = temp();
        try (FileOutputStream out = new FileOutputStream(taken[0])) {
            // A real PNG, so a preview image can be decoded from it.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        byte[] shot = Files.readAllBytes(taken[0].toPath());
        click(R.id.main_menu_create_photo);
        Intent photoIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photoIntent.getAction());
        // The result carries a content URI; the app resolves it through the cursor above to the
        // file it copies.
        shadowOf(activity).receiveResult(photoIntent, Activity.RESULT_OK, new Intent().setData(result));
        idle();
        // After copying, the app deletes the camera app's entry for the file.
        assertEquals(result, shadowOf(activity.getContentResolver()).getDeletedUris().get(0));
        type(R.id.file_name_edit_text, "Ward round");
        click(R.id.save_button);
        MediaVO photo = stored(MediaType.PHOTO).get(0);
        assertEquals("Ward round", photo.getTitle());
        assertArrayEquals(shot, decrypted(photo));
        assertNotNull(photo.getPreviewImage(activity, database()));

        taken[0] = temp();
        Files.write(taken[0].toPath(), "video-bytes".getBytes("UTF-8"));
        click(R.id.audio_saved_button_new_audio);
        click(R.id.main_menu_create_video);
        Intent videoIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, videoIntent.getAction());
        shadowOf(activity).receiveResult(videoIntent, Activity.RESULT_OK, new Intent().setData(result));
        idle();
        // The video copy lands in the external VIDEO dir before it is named; metadata and a frame
        // are registered for that exact path so a preview can be made.
        String copy = activity.getExternalFilesDir("VIDEO").listFiles()[0].getPath();
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // The frame is at 500000 µs, half of the 1000 ms duration given above.
        ShadowMediaMetadataRetriever.addFrame(copy, 500000, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        type(R.id.file_name_edit_text, "Demo");
        click(R.id.save_button);
        MediaVO video = stored(MediaType.VIDEO).get(0);
        assertEquals("video-bytes", new String(decrypted(video), "UTF-8"));
        assertNotNull(video.getPreviewImage(activity, database()));

        click(R.id.audio_saved_button_new_audio);
        click(R.id.main_menu_create_video);
        // A cancelled capture must not open the naming screen or add a row, so one video remains.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(shown() instanceof AudioFileNameFragment);
        assertEquals(1, stored(MediaType.VIDEO).size());
    }

    @Test
    public void myMediaListsByTypeAndDateSortsPlaysAndOpens() throws Exception {
        toMainMenu();
        // Five rows: Beta (note, two days ago, uploaded), Alpha (audio, now, with content), Gamma
        // (photo, now, with content), Zeta (audio, three days ago), Omega (photo, three days ago,
        // no file).
        MediaVO synced = seed(MediaType.NOTE, "Beta", 2 * DAY, true, null);
        byte[] sound = "RIFF sound".getBytes("UTF-8");
        seed(MediaType.AUDIO, "Alpha", 1, false, sound);
        byte[] picture = "a picture".getBytes("UTF-8");
        MediaVO photo = seed(MediaType.PHOTO, "Gamma", 0, false, picture);
        seed(MediaType.AUDIO, "Zeta", 3 * DAY, false, "RIFF other".getBytes("UTF-8"));
        seed(MediaType.PHOTO, "Omega", 3 * DAY, false, null);
        SimpleDateFormat day = new SimpleDateFormat("EEEE d MMMM yyyy");
        SimpleDateFormat minute = new SimpleDateFormat("d MMM HH:mm");

        click(R.id.main_menu_my_media);
        click(R.id.my_media_audio);
        // Audio list: two date headers plus Alpha and Zeta, newest first, so Alpha sits at
        // position 1.
        assertEquals(Arrays.asList(4, "Alpha"), Arrays.asList(list().getCount(), row(list(), 1)));
        back();
        List<Runnable> loads = new ArrayList<>();
        // Background loads are captured instead of run, so the sorting button is pressed twice
        // while the list is still empty; the loads run only after the executor is reset.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        click(R.id.my_media_all);
        // sorting before the list has loaded
        click(R.id.media_list_sorting_mode);
        click(R.id.media_list_sorting_mode);
        ShadowPausedAsyncTask.reset();
        loads.forEach(Runnable::run);
        idle();
        ListView list = list();
        // Date mode, newest first: today's header, Gamma, Alpha, the header two days back, then
        // Beta.
        assertEquals(Arrays.asList(day.format(photo.getCreatedOn().getTime()), "Gamma", "Alpha", day.format(synced.getCreatedOn().getTime()), "Beta"),
                Arrays.asList(row(list, 0), row(list, 1), row(list, 2), row(list, 3), row(list, 4)));
        // The last media date comes from the newest row (Gamma), and the last synchronisation from
        // Beta's upload time, the only uploaded row.
        assertEquals(activity.getString(R.string.media_list_last_date, minute.format(photo.getCreatedOn().getTime())), text(R.id.media_list_last_media_date));
        assertEquals(activity.getString(R.string.media_list_last_synchronisation, minute.format(synced.getUploadedOn().getTime())),
                text(R.id.media_list_last_synched));
        // Title mode drops the headers: five rows, Alpha to Zeta in alphabetical order.
        click(R.id.media_list_sorting_mode);
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), Arrays.asList(row(list, 0), row(list, 1), row(list, 2)));
        assertEquals(5, list.getCount());

        final MediaPlayer[] player = new MediaPlayer[1];
        // Every player reports a duration of 1000 ms, and the created player is captured to check
        // its state.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        // Zeta's row, recycled for Alpha
        View audioRow = list.getAdapter().getView(0, list.getAdapter().getView(4, null, list), list);
        audioRow.findViewById(R.id.audio_file_play_pause).performClick();
        idle();
        assertTrue(player[0].isPlaying());
        // Playing leaves one decrypted copy in the external AUDIO dir, equal to Alpha's plain
        // bytes.
        assertArrayEquals(sound, Files.readAllBytes(activity.getExternalFilesDir("AUDIO").listFiles()[0].toPath()));
        audioRow.findViewById(R.id.audio_file_play_pause).performClick();
        audioRow.findViewById(R.id.create_calendar).performClick();
        assertEquals("Alpha", shadowOf(activity).getNextStartedActivity().getStringExtra("title"));
        // Omega's view, recycled for Gamma, must give Gamma's title to the calendar event.
        list.getAdapter().getView(2, list.getAdapter().getView(3, null, list), list).findViewById(R.id.create_calendar).performClick();
        assertEquals("Gamma", shadowOf(activity).getNextStartedActivity().getStringExtra("title"));

        // Position 2 in title order is Gamma, the photo with content.
        list.performItemClick(null, 2, 0);
        // the viewer is started once the copy has been decrypted in the background
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        // The viewer needs read permission on the URI; reading through the resolver must give the
        // plain picture bytes.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertArrayEquals(picture, activity.getContentResolver().openInputStream(view.getData()).readAllBytes());
    }

    /**
     * Sends down, move and up events 10 ms apart on the row's vertical centre, moving from x = 5
     * to 5 + distance; getChildAt counts only visible children, hence the first visible position
     * is subtracted.
     */
    private static void swipe(ListView list, int position, float distance) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 5 + distance, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 5 + distance, y, 0));
    }

    @Test
    public void swipedRowsAreDismissedOrDeletedAskingFirstWhenNotUploaded() throws Exception {
        toMainMenu();
        seed(MediaType.NOTE, "Uploaded", 1, true, null);
        seed(MediaType.NOTE, "Draft", 0, false, null);
        click(R.id.main_menu_my_media);
        click(R.id.my_media_notes);
        ListView list = list();
        MediaListAdapter adapter = (MediaListAdapter) list.getAdapter();
        // Rows are today's header, Draft (newer) and Uploaded; an eighth of the width is too short
        // a swipe to mark Draft, half of it is enough.
        swipe(list, 1, list.getWidth() / 8f);
        assertFalse(adapter.getItem(1).isForDelete());
        swipe(list, 1, list.getWidth() / 2f);
        assertTrue(adapter.getItem(1).isForDelete());
        // Dismiss clears the mark without deleting.
        adapter.getView(1, null, list).findViewById(R.id.dismiss_button).performClick();
        assertFalse(adapter.getItem(1).isForDelete());

        swipe(list, 1, list.getWidth() / 2f);
        View deleteRow = adapter.getView(1, null, list);
        deleteRow.findViewById(R.id.delete_button).performClick();
        // Draft is not uploaded, so delete asks first; declining keeps both notes, confirming
        // removes one.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, stored(MediaType.NOTE).size());
        deleteRow.findViewById(R.id.delete_button).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, stored(MediaType.NOTE).size());
        // The header and Uploaded remain, with Uploaded now at position 1.
        assertEquals(2, adapter.getCount());
        // A leftward swipe marks it too; since it was uploaded, delete removes it without a
        // dialog.
        swipe(list, 1, -list.getWidth() / 2f);
        adapter.getView(1, null, list).findViewById(R.id.delete_button).performClick();
        assertTrue(stored(MediaType.NOTE).isEmpty());
    }

    @Test
    public void savedMediaIsUploadedOnceWifiIsThere() throws Exception {
        toMainMenu();
        // Uploads counted from here, so earlier ones do not matter.
        int before = backend.getUploads().size();
        saveNote("Shift notes");
        // Without wifi the note is saved but not sent.
        assertEquals(before, backend.getUploads().size());
        assertFalse(stored(MediaType.NOTE).get(0).isUploaded());

        network(ConnectivityManager.TYPE_WIFI, true);
        // The wifi state broadcast, sent once wifi is connected, starts the pending upload.
        activity.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE"));
        idle();
        List<ReflectionBackendServer.Upload> uploads = backend.getUploads();
        assertEquals(before + 1, uploads.size());
        ReflectionBackendServer.Upload upload = uploads.get(before);
        MediaVO note = stored(MediaType.NOTE).get(0);
        JSONObject metadata = new JSONObject(upload.getMetadata());
        // A note is sent as type "text", with its row id as assetid and its text as the UTF-8
        // body.
        assertEquals("text", metadata.getString("typeobject"));
        assertEquals("Shift notes", metadata.getString("title"));
        assertEquals(note.getId(), metadata.getLong("assetid"));
        assertEquals("Shift notes", new String(upload.getBytes(), "UTF-8"));
        assertEquals(USER, upload.getUserName());
        assertTrue(note.isUploaded());
        assertNotNull(note.getUploadedOn());
    }

    @Test
    public void uploadRefreshesAnExpiredTokenRemovesOnSynchronisationAndLogsOutWhenRefused() throws Exception {
        toMainMenu();
        network(ConnectivityManager.TYPE_WIFI, true);
        DatabaseAdapter db = database();
        String token = db.getSettingValue(LoginManager.PREF_OAUTH_ACCESS_TOKEN, null);
        int before = backend.getUploads().size();
        // With the access token expired, the upload still succeeds, so the app must have refreshed
        // it: the stored token changes and the same user stays logged in.
        backend.expireAccessTokens();
        saveNote("First");
        assertEquals(before + 1, backend.getUploads().size());
        assertTrue(stored(MediaType.NOTE).get(0).isUploaded());
        assertFalse(token.equals(db.getSettingValue(LoginManager.PREF_OAUTH_ACCESS_TOKEN, null)));
        assertEquals(USER, new LoginManager(activity).getCurrentUser(db));

        // The removal period is set to ON_SYNCHRONISATION before more media is made.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(AlarmManagerHelper.PREF_REMOVE_DATA_PERIOD, AlarmManagerHelper.RemoveDataPeriod.ON_SYNCHRONISATION.name()).commit();
        MediaVO recording = seed(MediaType.AUDIO, "Recording", 0, false, "RIFF".getBytes("UTF-8"));
        saveNote("Second");
        // Two more uploads, the Second note and the seeded recording; afterwards one note row is
        // left, and the recording's row and encrypted file are gone.
        assertEquals(before + 3, backend.getUploads().size());
        assertEquals(1, stored(MediaType.NOTE).size());
        assertTrue(stored(MediaType.AUDIO).isEmpty());
        assertFalse(new File(recording.getFile()).exists());

        // Refresh token refused and access token expired: Third is not sent, stays unuploaded, and
        // the user is logged out.
        db.setSettingValue(LoginManager.PREF_OAUTH_REFRESH_TOKEN, "revoked");
        backend.expireAccessTokens();
        saveNote("Third");
        assertEquals(before + 3, backend.getUploads().size());
        assertFalse(stored(MediaType.NOTE).get(1).isUploaded());
        assertFalse(new LoginManager(activity).isLoggedIn());
    }

    @Test
    public void reminderAlarmRunsTheServiceThatNotifiesAndSetsTheNextAlarm() throws Exception {
        // A weekly reminder period is set before the app starts, so a reminder alarm is already
        // scheduled on reaching the menu.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(AlarmManagerHelper.PREF_NOTIFICATION_PERIOD, AlarmManagerHelper.NotificationPeriod.EVERY_WEEK.name()).commit();
        toMainMenu();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm's PendingIntent wraps an intent aimed at AlarmService.
        Intent service = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());

        // Running the service posts notification 103 and schedules the next alarm no earlier than
        // the first.
        Robolectric.buildIntentService(AlarmService.class, service).create().handleIntent();
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(103);
        assertEquals(activity.getString(R.string.notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(alarms.getNextScheduledAlarm().triggerAtTime >= alarm.triggerAtTime);
    }

    @Test
    public void securityUtilsGivesNotTheOriginalBackWithAnotherKey() throws Exception {
        byte[] original = new byte[20000];
        // A fixed seed of 7 makes the 20000 bytes repeatable.
        new Random(7).nextBytes(original);
        File plain = temp();
        File encrypted = temp();
        Files.write(plain.toPath(), original);
        SecurityUtils.encrypt(null, plain, encrypted, "right key");
        // Either outcome passes: decryption with the wrong key throws, or it yields bytes unlike
        // the original.
        try {
            SecurityUtils.decrypt(null, encrypted, plain, "wrong key");
            assertFalse(Arrays.equals(original, Files.readAllBytes(plain.toPath())));
        } catch (GeneralSecurityException expected) {
            // a wrong key mostly breaks the padding
        }
    }

    @Test
    public void databaseAdapterInsertsUpdatesAndKeepsSettingsOnlyWithAKey() {
        // A database opened with a non-empty key; saveMedia inserts and returns the new id.
        DatabaseAdapter db = new DatabaseAdapter(RuntimeEnvironment.getApplication(), "key");
        MediaVO media = new MediaVO(MediaType.AUDIO);
        media.setLength(1500);
        media.setId(db.saveMedia(media));
        media.setTitle("renamed");
        media.setUploaded(true);
        media.setUploadedOn(Calendar.getInstance());
        // Saving a row that already has an id updates it and returns 1 here.
        assertEquals(1, db.saveMedia(media));
        Calendar uploadedOn = media.getUploadedOn();
        // Saving with a null upload time keeps the stored one, as the uploadedOn check below
        // shows.
        media.setUploadedOn(null);
        db.saveMedia(media);
        // A null type lists every row.
        List<MediaVO> all = db.getMediaFiles(null);
        assertEquals(1, all.size());
        assertEquals("renamed", all.get(0).getTitle());
        assertTrue(all.get(0).isUploaded());
        assertEquals(uploadedOn, all.get(0).getUploadedOn());
        assertEquals(media.getCreatedOn(), all.get(0).getCreatedOn());
        assertEquals(1500, all.get(0).getLength());
        assertTrue(db.getMediaFiles(MediaType.NOTE).isEmpty());

        // Setting the same key twice keeps only the last value; after removal the default comes
        // back.
        db.setSettingValue("A", "1");
        db.setSettingValue("A", "2");
        assertEquals("2", db.getSettingValue("A", "default"));
        db.removeSettings("A");
        assertEquals("default", db.getSettingValue("A", "default"));
        // With an empty key, saveMedia returns -1 and getSettingValue gives null even when a
        // default is passed.
        DatabaseAdapter noKey = new DatabaseAdapter(RuntimeEnvironment.getApplication(), "");
        assertEquals(-1, noKey.saveMedia(media));
        assertNull(noKey.getSettingValue("A", "default"));
    }
}
