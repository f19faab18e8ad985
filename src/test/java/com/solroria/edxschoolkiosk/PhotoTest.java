/*
 * Drives the photo flows end to end: each test makes a MainActivity call, answers the activity it
 * started with a result through Robolectric, and reads the engine's recorded calls to find the
 * saved file. Gallery picks report code 2 and camera shots code 1. Each saved JPEG in the files
 * dir is decoded to check its size. Media.path is set before a result is delivered, so the picked
 * or captured item resolves to a file the test wrote.
 */
package com.solroria.edxschoolkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class PhotoTest extends EngineTest {
    /**
     * Writes a blank ARGB bitmap of the given size as a quality-90 JPEG. The parent folders are
     * created first so that cache subpaths work.
     */
    private static void writeJpeg(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The name the engine got in onImageSaved(name, code), checked against the files dir. */
    private Bitmap savedImage(int code) {
        // The save is expected as the engine's last recorded line. The regex then checks that the
        // name is lower-case hex and dashes ending in .jpg, and that the code matches.
        String line = engine().get(engine().size() - 1);
        assertTrue(line, line.matches("onImageSaved\\([0-9a-f-]+\\.jpg, " + code + "\\)"));
        String name = line.substring("onImageSaved(".length(), line.indexOf(','));
        return BitmapFactory.decodeFile(new File(app.getFilesDir(), name).getPath());
    }

    @Test
    public void galleryImageIsCopiedWithItsLongerSideAt1024() throws Exception {
        // The media-store URI resolves to Media.path, so the big file is written there before the
        // pick.
        Media.path = new File(app.getCacheDir(), "big.jpg").getPath();
        writeJpeg(new File(Media.path), 2000, 1500);
        pickFromGallery("content://media/external/images/media/7");
        Bitmap saved = savedImage(2);
        // A 2000x1500 source is scaled by 1024/2000, giving 1024 by 1500*1024/2000 = 768, so the
        // aspect ratio is kept.
        assertEquals(1024, saved.getWidth());
        assertEquals(768, saved.getHeight());
    }

    @Test
    public void cameraImageIsCopiedFromTheRequestedPath() throws Exception {
        MainActivity.callCamera();
        idle();
        Intent request = shadowOf(app).getNextStartedActivityForResult().intent;
        // After callCamera, Media.path holds the file the capture was asked to write. The test
        // writes its 600x800 JPEG there, then answers OK with no data.
        writeJpeg(new File(Media.path), 600, 800);
        shadowOf(app).receiveResult(request, Activity.RESULT_OK, null);
        // The longer side is 800, which is under 1024, so the height is expected to stay at 800
        // rather than be enlarged.
        assertEquals(800, savedImage(1).getHeight());
    }

    /** Picks uri in the gallery (or cancels when it is null) and returns what the engine got. */
    private String pickFromGallery(String uri) {
        // Clears earlier engine lines so the joined string holds only this pick's calls, which
        // lets the cancel test compare whole strings.
        LOG.delete();
        MainActivity.callPhotoGallery();
        idle();
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent,
                uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, uri == null ? null : new Intent().setData(Uri.parse(uri)));
        return String.join(" ", engine());
    }

    @Test
    public void cancelledOrUnresolvedRequestGivesImageCancel() {
        assertEquals("onImageCancel(2)", pickFromGallery(null));
        // No provider answers for the item, or the media store has no row for it.
        assertEquals("onImageCancel(2)", pickFromGallery("content://elsewhere/images/8"));
        // With no path, the media-store URI finds no row, and the pick cancels just as a refused
        // one does.
        Media.path = null;
        assertEquals("onImageCancel(2)", pickFromGallery("content://media/external/images/media/9"));
    }
}
