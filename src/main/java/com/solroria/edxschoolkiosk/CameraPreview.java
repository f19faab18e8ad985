/*
 * Shows a camera preview in a SurfaceView and passes each NV21 preview frame to one of two native
 * processors. The surface callbacks drive the camera. surfaceCreated opens the chosen camera and
 * registers this class for frames; surfaceChanged applies frame rate, focus and preview size and
 * starts the preview; surfaceDestroyed releases the camera. Each frame is stored in FrameData, and
 * a Runnable is posted to the main thread, which picks the processor by qrcodeMode.
 */
package com.solroria.edxschoolkiosk;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private SurfaceHolder holder;
    private Camera mCamera = null;
    /**
     * Holds the latest preview frame. The posted Runnable reads it when it runs, so it may process
     * a newer frame than the one that posted it.
     */
    private byte[] FrameData = null;
    /**
     * Stays 0, ImageFormat.UNKNOWN, until surfaceChanged reads the real format, so frames arriving
     * before then are dropped.
     */
    private int imageFormat = 0;
    private int PreviewSizeWidth = 0;
    private int PreviewSizeHeight = 0;
    private int PreviewUseFrontCamera = 0;
    private int cameraFPS = 0;
    private int qrcodeMode = 0;

    private boolean bProcessing = false;

    public native boolean ImageProcessing(int width, int height, byte[] NV21FrameData, int UseFrontCamera);
    public native boolean OldImageProcessing(int width, int height, byte[] NV21FrameData, int UseFrontCamera);


    /**
     * Bound to the main looper, so native processing runs on the UI thread, one frame at a time.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    private Runnable DoImageProcessing = new Runnable() {
        public void run() {
            bProcessing = true;
            // qrcodeMode 1 selects ImageProcessing; any other value selects OldImageProcessing.
            if (qrcodeMode == 1) {
                ImageProcessing(PreviewSizeWidth, PreviewSizeHeight, FrameData, PreviewUseFrontCamera);
            }else
            {
                OldImageProcessing(PreviewSizeWidth, PreviewSizeHeight, FrameData, PreviewUseFrontCamera);
            }
            bProcessing = false;
        }
    };

    public CameraPreview(Context context, int width, int height, int UseFrontCamera, int aCameraFPS, int aQrcodeMode) {
        super(context);

        PreviewSizeWidth  = width;
        PreviewSizeHeight = height;
        PreviewUseFrontCamera = UseFrontCamera;
        cameraFPS = aCameraFPS;
        qrcodeMode = aQrcodeMode;

        holder = getHolder();
        holder.addCallback(this);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // At preview mode, the frame data will push to here.
        if (imageFormat == ImageFormat.NV21)
        {
            //We only accept the NV21(YUV420) format.
            FrameData = data;
            mHandler.post(DoImageProcessing);
        }
    }

    /**
     * The owner must call these from its own lifecycle; they only stop or restart the preview and
     * keep the camera open.
     */
    public void onPause() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    public void onResume() {
        if (mCamera != null) {
            mCamera.startPreview();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keeps the view at 2 × 2 pixels whatever the layout asks; frames still arrive at the
        // configured preview size.
        setMeasuredDimension(2, 2);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // The camera is null when opening failed in surfaceCreated; in that case nothing is
        // configured.
        if (mCamera == null)
            return;

        Camera.Parameters parameters = mCamera.getParameters();
        if (cameraFPS > 0)
            parameters.setPreviewFrameRate(cameraFPS);

        //Get the preview camera frame format
        imageFormat = parameters.getPreviewFormat();

        // This key sets the rotation of captured JPEG pictures only; preview frames keep the
        // sensor orientation.
        parameters.set("rotation", 90);
        // Found supported focus
        List<String> FocusModes = parameters.getSupportedFocusModes();
        if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        // Set the preview picture size.
        parameters.setPreviewSize(PreviewSizeWidth, PreviewSizeHeight);
        mCamera.setParameters(parameters);
        mCamera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Falls back to camera 0 when no camera faces the requested way. A value of 1 asks for the
        // front camera, 0 for the back, and other values match nothing.
        int cameraId = 0;
        int cameraCount = 0;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        cameraCount = Camera.getNumberOfCameras();
        for( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
            Camera.getCameraInfo( camIdx, cameraInfo );
            if ((PreviewUseFrontCamera == 1 && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) ||
                    (PreviewUseFrontCamera == 0 && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK )){
                cameraId = camIdx;
                break;
            }
        }
        try {
            // Open the device. It may throw the exception if device is occupied.
            mCamera = Camera.open(cameraId);
            // Rotates only the on-screen preview by 90 degrees; the frame data given to
            // onPreviewFrame is not rotated.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.setPreviewCallback(this);
        } catch (Exception e) {
            // On failure a long toast is shown and mCamera ends null, so surfaceChanged, onPause,
            // onResume and stopCamera all skip the camera.
            Toast.makeText(this.getContext(), "調用攝像頭失敗，請檢查是否授權攝像頭使用權限！", Toast.LENGTH_LONG).show();

            if(mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
        }
    }

    public void stopCamera() {
        if (mCamera != null) {
            // Clearing the callback first keeps frames from reaching this class while the camera
            // is torn down.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Surface will be destroyed when we return, so stop the preview.
        // Because the CameraDevice object is not a shared resource, it's very
        // important to release it when the activity is paused.
        stopCamera();
    }

}
