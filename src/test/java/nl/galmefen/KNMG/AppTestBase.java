package nl.galmefen.KNMG;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import nl.galmefen.KNMG.db.DbTool;
import nl.galmefen.KNMG.fragments.BeginFragment;
import nl.galmefen.KNMG.pulltorefresh.PullToRefreshBase;
import nl.galmefen.reflectionlib.db.DatabaseAdapter;
import nl.galmefen.reflectionlib.fragments.MainMenuFragment;
import standin.ContentApiServer;
import standin.ReflectionBackendServer;

/**
 * Starts the two stand-ins from stubs/ once per JVM on this machine and points the app's settings at
 * them; each test gets a fresh copy of the sample content to change, and runs AsyncTasks in line.
 * Below, the steps the tests share: taps, the walk to Home and to myData's main menu, the network.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String USER = "tester";
    protected static final String PASSWORD = "secret1";
    protected static final String PIN = "12345";
    protected static File contentDir;
    protected static ReflectionBackendServer backend;

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setUpStandIns() throws IOException {
        synchronized (AppTestBase.class) {
            if (contentDir == null) {
                contentDir = Files.createTempDirectory("content").toFile();
                System.setProperty("knmg.api.url", new ContentApiServer(contentDir).start());
                Map<String, String> users = new HashMap<>();
                users.put(USER, PASSWORD);
                backend = new ReflectionBackendServer("test-client", "test-secret", users);
                System.setProperty("reflection.api.url", backend.start());
                System.setProperty("reflection.client.id", "test-client");
                System.setProperty("reflection.client.secret", "test-secret");
            }
        }
        copy(new File("stubs/data/content").toPath(), contentDir.toPath());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(target);
                else
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Starts MainActivity as the host does and lets its first screen settle. */
    protected MainActivity startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Recreates MainActivity from its saved state, as a configuration change does. */
    protected void recreate() {
        activity = controller.recreate().get();
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean())
            throw new AssertionError("timed out");
    }

    protected Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected static void write(String name, String json) throws IOException {
        Files.write(new File(contentDir, name).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    protected DbTool db() {
        return new DbTool(activity).open();
    }

    /** myData's own database. */
    protected DatabaseAdapter database() {
        return activity.getReflectionFragmentManager().getDatabase();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        idle();
    }

    protected void pin(String pin) {
        type(R.id.pin_enter_edit_text, pin);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected ListView list(int id) {
        View v = activity.findViewById(id);
        return (ListView) (v instanceof ListView ? v : inner(v));
    }

    /** The list or scroll view that a pull-to-refresh view holds as its first child. */
    protected static View inner(View pullView) {
        return ((ViewGroup) pullView).getChildAt(0);
    }

    protected void tap(int listId, int position) {
        ListView list = list(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        idle();
    }

    protected void back() {
        activity.onBackPressed();
        idle();
    }

    protected void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    protected PullToRefreshBase<?> scrollView() {
        return (PullToRefreshBase<?>) activity.findViewById(R.id.pull_refresh_scrollview);
    }

    /** Pulls the view by dy pixels: down from its start when positive, up from its end when negative. */
    protected void pull(PullToRefreshBase<?> view, int dy) {
        inner(view).scrollTo(0, dy < 0 ? 100000 : 0);
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 500, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 500 + dy, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 500 + dy, 0));
        idle();
    }

    protected void network(int type, boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(null, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Picks the first group (AIOS) on Begin, which opens Home. */
    protected void chooseFirstGroup() {
        ((ViewGroup) activity.findViewById(R.id.groups)).getChildAt(1).performClick();
        idle();
    }

    protected void toHome() {
        startApp();
        chooseFirstGroup();
    }

    /** Starts MainActivity (picking a group on a first start) and taps Home's myData row. */
    protected void openMyData() {
        startApp();
        if (shown() instanceof BeginFragment)
            chooseFirstGroup();
        ListView options = (ListView) activity.findViewById(R.id.options);
        options.performItemClick(null, options.getCount() - 1, 0);
        idle();
    }

    /** Plays the login page: posts its form to the stand-in and hands the redirect to the web view. */
    protected void signIn() throws Exception {
        HttpURLConnection form = (HttpURLConnection) new URL(System.getProperty("reflection.api.url") + "oauth/login").openConnection();
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            out.write(("username=" + USER + "&password=" + PASSWORD + "&client_id=test-client&redirect_uri=http://fakeurl").getBytes("UTF-8"));
        }
        String redirect = form.getHeaderField("Location");
        WebView web = (WebView) activity.findViewById(R.id.login_web_view);
        // what the injected script does on the page: hand over the user name field
        Object page = shadowOf(web).getJavascriptInterface("HTMLOUT");
        Method read = page.getClass().getMethod("processFormData", String.class);
        read.setAccessible(true);
        read.invoke(page, USER);
        shadowOf(web).getWebViewClient().onPageStarted(web, redirect, null);
        idle();
    }

    protected void acceptTerms() {
        ((CheckBox) activity.findViewById(R.id.terms_and_conditions_checkbox)).setChecked(true);
        click(R.id.terms_and_conditions_accept_button);
    }

    /** Begin, Home's myData row, the login redirect, terms and a new PIN: the main menu. */
    protected void toMainMenu() throws Exception {
        openMyData();
        signIn();
        acceptTerms();
        pin(PIN);
        pin(PIN);
        click(R.id.pin_enter_finish_button);
        assertTrue(shown() instanceof MainMenuFragment);
    }

    /** From myData's main menu to MainActivity's settings, then the given row. */
    protected void settingsRow(int row) {
        if (shown() instanceof MainMenuFragment)
            click(R.id.main_menu_settings);
        tap(R.id.settings_list, row);
    }
}
