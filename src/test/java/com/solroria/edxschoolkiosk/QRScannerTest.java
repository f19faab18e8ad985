/*
 * Exercises the QR scan screen. A MainActivity call starts QRScanActivity; the test builds it,
 * fires the surface callbacks so its camera starts previewing, and feeds preview frames through
 * the shadow camera. A frame holding a code reports its text and finishes the screen, and a blank
 * frame reports nothing. The back button, system back and the close call each end the scan.
 */
package com.solroria.edxschoolkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

public class QRScannerTest extends EngineTest {
    private QRScanActivity openScanner() {
        MainActivity.callQRScanner();
        idle();
        // The scanner is started as a plain activity, not for a result, so it is read from the
        // started-activity queue. It is built with setup() to run it through create, start and
        // resume.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(QRScanActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(QRScanActivity.class, intent).setup().get();
    }

    /** Creates the preview's surface, as Android does once it is shown, and returns the camera previewing on it. */
    private static Camera previewingCamera(QRScanActivity scanner) {
        // The scanner's SurfaceView is expected as the first child of the content frame.
        ViewGroup content = scanner.findViewById(android.R.id.content);
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf((SurfaceView) content.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : surface.getCallbacks())
            callback.surfaceCreated(surface);
        // The camera is read by reflection from captureHelper's field after the callbacks have
        // run, then checked to be previewing on this very holder.
        Camera camera = ReflectionHelpers.getField(scanner.captureHelper, "camera");
        assertSame(surface, shadowOf(camera).getPreviewDisplay());
        assertTrue(shadowOf(camera).isPreviewing());
        return camera;
    }

    /** An NV21 frame of the camera's preview size with a QR code of text in its luminance. */
    private static byte[] frameWithQRCode(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 holds width*height luminance bytes followed by width*height/2 interleaved chroma
        // bytes, so 640x480 gives 460800. Only the luminance is drawn here; the chroma bytes stay
        // 0.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                frame[y * size.width + x] = (x < 300 && y < 300 && code.get(x, y)) ? 0 : (byte) 255;
        return frame;
    }

    @Test
    public void aFrameWithACodeGivesItsTextAndCloses() throws Exception {
        QRScanActivity scanner = openScanner();
        Camera camera = previewingCamera(scanner);
        shadowOf(camera).invokePreviewCallback(frameWithQRCode(camera, "STUDENT-42"));
        assertTrue(engine().contains("qrcodeReturn(STUDENT-42)"));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void aFrameWithoutACodeGivesNothing() throws Exception {
        QRScanActivity scanner = openScanner();
        Camera camera = previewingCamera(scanner);
        // An all-zero frame is uniformly black in luminance, so there is no code to find.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertFalse(engine().stream().anyMatch(l -> l.startsWith("qrcode")));
        assertFalse(scanner.isFinishing());
    }

    @Test
    public void backButtonAndSystemBackCancel() {
        QRScanActivity scanner = openScanner();
        scanner.findViewById(R.id.backBtn).performClick();
        assertTrue(engine().contains("qrcodeCancel()"));
        assertTrue(scanner.isFinishing());

        // Clears the first cancel from the log, so the next check proves that onBackPressed sends
        // its own qrcodeCancel.
        LOG.delete();
        openScanner().onBackPressed();
        assertTrue(engine().contains("qrcodeCancel()"));
    }

    @Test
    public void closeCallFinishesTheOpenScanner() {
        QRScanActivity scanner = openScanner();
        MainActivity.callQRScannerClose();
        idle();
        assertTrue(scanner.isFinishing());
    }
}
