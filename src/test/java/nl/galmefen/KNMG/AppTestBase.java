package nl.galmefen.KNMG;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.IOException;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.ContentApiServer;
import standin.ReflectionBackendServer;

/**
 * Starts the two stand-ins from stubs/ once per JVM on this machine and points the app's settings at
 * them; each test gets a fresh copy of the sample content to change, and runs AsyncTasks in line.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String USER = "tester";
    protected static final String PASSWORD = "secret1";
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
}
