package com.solroria.edxschoolkiosk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Plays the game's part: starts MainActivity, idles the main looper, reads ENGINE_LOG. */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTest {
    static final File LOG = new File(System.getenv("ENGINE_LOG"));
    ActivityController<MainActivity> controller;
    MainActivity app;

    @Before
    public void startApp() {
        LOG.delete();
        // A device's storage is mounted. ImagePicker keeps the folder it resolved first: resolve
        // it again under this test's external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ImagePicker.getStorageDirectory();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
    }

    /** The app's statics (scan adapter, previews) outlive a test, as they outlive an activity. */
    @After
    public void stopApp() {
        idle();
        controller.pause().stop().destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine's calls so far, after running what the main looper holds. */
    static List<String> engine() {
        idle();
        try {
            return LOG.exists() ? Files.readAllLines(LOG.toPath()) : new ArrayList<String>();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits up to 60 s for a call of the engine whose line starts with prefix. */
    static String awaitEngine(String prefix) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            for (String line : engine())
                if (line.startsWith(prefix))
                    return line;
            Thread.sleep(100);
        }
        throw new AssertionError("engine got no " + prefix + " in " + engine());
    }
}
