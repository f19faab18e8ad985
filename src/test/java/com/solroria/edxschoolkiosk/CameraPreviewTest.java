/*
 * Tests the camera preview that MainActivity adds to its frame layout from a JSON size, and where
 * its frames go. frame plays Android's surface callbacks and pushes one frame through the camera's
 * preview callback; the engine log then shows which image-processing call received it. Closing
 * must detach the view, clear the static reference and release the camera. A size without a width
 * must open nothing.
 */
package com.solroria.edxschoolkiosk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class CameraPreviewTest extends EngineTest {
    private static final String DIMEN = "{\"w\":\"320\",\"h\":\"240\",\"f\":\"0\"}";

    private android.widget.FrameLayout frameLayout() {
        return ReflectionHelpers.getField(app, "mFrameLayout");
    }

    /** The surface comes up (Android's part) and the camera delivers one preview frame. */
    private static Camera frame(CameraPreview preview) {
        preview.surfaceCreated(preview.getHolder());
        preview.surfaceChanged(preview.getHolder(), 0, 320, 240);
        Camera camera = ReflectionHelpers.getField(preview, "mCamera");
        // 320 * 240 * 3 / 2 = 115200 bytes, the length the engine call must report as its third
        // argument.
        shadowOf(camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
        return camera;
    }

    @Test
    public void previewSendsFramesToImageProcessingUntilClosed() {
        MainActivity.callCameraPreviewOpen(DIMEN);
        idle();
        CameraPreview preview = MainActivity.m_CamPreview;
        // Identity comparison: the preview must be a direct child of the activity's own frame
        // layout.
        assertTrue(preview.getParent() == frameLayout());
        Camera camera = frame(preview);
        assertTrue(engine().contains("ImageProcessing(320, 240, 115200, 0)"));

        MainActivity.callCameraPreviewClose();
        idle();
        assertNull(preview.getParent());
        assertNull(MainActivity.m_CamPreview);
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void augmentedRealitySendsFramesToOldImageProcessing() {
        MainActivity.callAugmentedReality(DIMEN);
        idle();
        frame(MainActivity.m_CamPreview);
        assertTrue(engine().contains("OldImageProcessing(320, 240, 115200, 0)"));
        MainActivity.callAugmentedRealityClose();
        idle();
        assertNull(MainActivity.m_CamPreview);
    }

    @Test
    public void jsonWithoutWidthOpensNothing() {
        MainActivity.callCameraPreviewOpen("{\"h\":\"240\",\"f\":\"0\"}");
        idle();
        assertNull(MainActivity.m_CamPreview);
        // Rejected JSON must leave the frame layout with no child at all, not just leave the
        // static reference null.
        assertEquals(0, frameLayout().getChildCount());
    }
}
