// Stand-in for the zxing Android capture helper (not served): while resumed it holds the camera,
// shows its preview on a SurfaceView behind the given view's children, and decodes the luminance
// of each NV21 preview frame with zxing core, handing a decoded text to captureHelperListener.
package com.google.zxing.client.android;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

public class CaptureHelper implements Camera.PreviewCallback, SurfaceHolder.Callback {
    public interface CaptureHelperListener {
        void onDataDecoded(CharSequence value);
    }

    public CaptureHelperListener captureHelperListener;
    private final Activity activity;
    private final View view;
    private final MultiFormatReader reader = new MultiFormatReader();
    private Camera camera;
    private SurfaceHolder surface;

    public CaptureHelper(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    public void onCreate() {
        view.setKeepScreenOn(true);
        SurfaceView preview = new SurfaceView(activity);
        preview.getHolder().addCallback(this);
        ((ViewGroup) view).addView(preview, 0);
    }

    public void onResume() {
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null)
            return;
        camera.setPreviewCallback(this);
        startPreview();
    }

    /** Android shows a preview only on a surface, so it starts once both camera and surface exist. */
    private void startPreview() {
        if (camera == null || surface == null)
            return;
        try {
            camera.setPreviewDisplay(surface);
            camera.startPreview();
        } catch (IOException e) {
            // no preview on this surface
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surface = null;
    }

    public void onPause() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            if (captureHelperListener != null && !activity.isFinishing())
                captureHelperListener.onDataDecoded(result.getText());
        } catch (NotFoundException e) {
            // no code in this frame
        } finally {
            reader.reset();
        }
    }
}
