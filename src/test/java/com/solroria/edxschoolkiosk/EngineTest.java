package com.solroria.edxschoolkiosk;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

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
    /**
     * The device's media store: its one row points at the file named by the test (no row while
     * none is named), and a scanned file (an app below target 30 handing out a file:// URI) gets
     * a content URI for that file.
     */
    public static class Media extends ContentProvider {
        static String path;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            if (path != null)
                cursor.addRow(new Object[] {path});
            return cursor;
        }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            path = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
            return out;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    ActivityController<MainActivity> controller;
    MainActivity app;

    @Before
    public void startApp() {
        LOG.delete();
        // A device's storage is mounted. ImagePicker keeps the folder it resolved first: resolve
        // it again under this test's external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ImagePicker.getStorageDirectory();
        Robolectric.buildContentProvider(Media.class).create("media");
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
