/*
 * Records a short video through the system camera app and turns it into a private video file plus
 * a JPEG thumbnail for native code. onCreate resolves the shared external folder and launches the
 * capture intent, pointing its output at a UUID-named .mp4 there. onActivityResult then writes the
 * thumbnail beside the video, copies both files into the app's files folder, deletes the external
 * ones and reports the video name through onVCFinish. Every other outcome reports onVCCancel. Any
 * result for its request code finishes the activity, and each startRecording rewrites the public
 * static path fields.
 */
package com.solroria.edxschoolkiosk;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.UUID;

public class CameraAppActivity extends Activity {
    /**
     * The request code that onActivityResult matches; results with other codes are ignored and do
     * not finish the activity.
     */
    private static final int VIDEO_CAPTURE = 101;
    private static final String TAG = "CameraAppActivity";
    private Uri fileUri;
    /**
     * Receives only the video file name, e.g. "<uuid>.mp4". By then its private copy and the
     * ".jpg" thumbnail with the same base name are in the files folder.
     */
    public static native void onVCFinish(String vfile);
    public static native void onVCCancel();

    public static String videoFilename;
    public static String videoBaseFilename;
    public static String storageDirectory;
    public static String snapshotFilename;
    public static String sdcard_videoFilename;
    public static String sdcard_snapshotFilename;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getStorageDirectory(); //get SD Card Directory

        this.startRecording(); //指定影音檔存放位置
    }

    /**
     * Proceeds unless external storage is in an unusable state. It then uses the root plus "/ALS"
     * when that folder exists or was created, and the bare root otherwise. In an unusable state
     * storageDirectory keeps its prior value.
     */
    public static void getStorageDirectory(){
        if (!Environment.MEDIA_BAD_REMOVAL.equals(Environment.getExternalStorageState())
                && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())
                && !Environment.MEDIA_NOFS.equals(Environment.getExternalStorageState())
                && !Environment.MEDIA_REMOVED.equals(Environment.getExternalStorageState())
                && !Environment.MEDIA_UNMOUNTABLE.equals(Environment.getExternalStorageState())
                && !Environment.MEDIA_UNMOUNTED.equals(Environment.getExternalStorageState())) {

            storageDirectory = Environment.getExternalStorageDirectory().toString();

            File f = new File(storageDirectory + '/' + "ALS");
            if (!f.exists()) {
                boolean mkdir = f.mkdir();
                if (mkdir) {
                    storageDirectory = storageDirectory + '/' + "ALS";
                    Log.v(TAG, "Folder " + storageDirectory + " does not exist, folder created.");
                } else
                    Log.v(TAG, "Folder " + storageDirectory + " does not exist, cannot create folder.");
            } else
                storageDirectory = storageDirectory + '/' + "ALS";
        }
    }

    /**
     * FEATURE_CAMERA_ANY is true for a camera facing any way, including an external one.
     */
    private boolean hasCamera(){
        //#這行很重要喔！首先我們必須先偵測設備有無相關硬體
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)){
            return true;
        }else{
            return false;
        }
    }

    public void startRecording() {
        // Without a camera no intent is launched: native code gets a cancel and this closes.
        if (!hasCamera()) {
            Toast.makeText(this, "No camera!", Toast.LENGTH_SHORT).show();
            onVCCancel();
            finish();
            return;
        }

        // One UUID base name links the video and its thumbnail, in the external folder and in the
        // files folder alike.
        videoBaseFilename = UUID.randomUUID().toString();
        String videoName = videoBaseFilename + ".mp4";
        videoFilename = getFilesDir() + "/"+videoName;
        sdcard_videoFilename = storageDirectory + "/"+videoName;
        Log.v(TAG, "video path="+videoFilename);
        Log.v(TAG, "sd video path="+sdcard_videoFilename);

        String snapshotName = videoBaseFilename + ".jpg";
        snapshotFilename = getFilesDir() + "/"+snapshotName;
        sdcard_snapshotFilename = storageDirectory + "/"+snapshotName;
        Log.v(TAG, "snapshot path="+snapshotFilename);
        Log.v(TAG, "sd snapshot path="+sdcard_snapshotFilename);

        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // add some extras to our intent
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60); //  set duration of video rec limit 60 sec
        // 8388608 bytes is 8 × 1024 × 1024, an 8 MiB cap beside the 60 s limit; the quality value
        // 0 above asks for low quality.
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 8388608);
        // The camera app writes straight to this external path, and onActivityResult later reads
        // the video from there.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(sdcard_videoFilename)));

        // start our intent
        startActivityForResult(intent, VIDEO_CAPTURE);
    }

    /**
     * @param uri     影音檔uri
     * @param cr      ContentResolver
     * @return 影音檔路徑
     */
    private String getFilePathFromContentUri(Uri uri, ContentResolver cr) {
        String filePath;
        String[] filePathColumn = { MediaStore.Images.ImageColumns.DATA };

        // Reads the DATA column of the first row the query returns, then closes the cursor.
        Cursor cursor = cr.query(uri, filePathColumn, null, null, null);
        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        filePath = cursor.getString(columnIndex);
        cursor.close();
        return filePath;
    }

    // 得到縮圖
    public Bitmap getVideoThumbnail(String videoPath, int width, int height, int kind) {
        // kind picks the frame size, e.g. MINI_KIND. extractThumbnail then scales and crops to
        // width × height, and OPTIONS_RECYCLE_INPUT frees the intermediate bitmap. A null frame
        // gives a null result.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * Copies the whole file in one channel transfer, replacing any existing target; both streams
     * close even if the transfer throws.
     */
    public void copy(String fromFile, String toFile) throws IOException {
        try (FileInputStream in = new FileInputStream(new File(fromFile));
             FileOutputStream out = new FileOutputStream(new File(toFile))) {
            FileChannel inChannel = in.getChannel();
            FileChannel outChannel = out.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // based on your requestCode
        if (requestCode == VIDEO_CAPTURE) {
            // based on your resultCode
            if (resultCode == RESULT_OK) {
                try {

                    String videoName = videoBaseFilename + ".mp4";
                    File thumbfile = new File(sdcard_snapshotFilename);
                    if(null != thumbfile){
                    Log.v(TAG, "thumbfile != null");
                        // Takes the frame from the external file the camera app just wrote and
                        // fits it to 480 × 640.
                        Bitmap ThumbImage = getVideoThumbnail(sdcard_videoFilename, 480, 640,
                        MediaStore.Images.Thumbnails.MINI_KIND);

                        // Only logged. A null bitmap makes compress below throw into the catch, so
                        // no copy happens and onVCCancel is sent instead of onVCFinish.
                        if (ThumbImage == null)
                            Log.v(TAG, "ThumbImage is null");
                        else
                            Log.v(TAG, "ThumbImage != null");

                        // Opening the stream creates or truncates the external .jpg; the finally
                        // below closes it even when compress throws.
                        OutputStream thumbos =  new BufferedOutputStream(new FileOutputStream(thumbfile));

                        if(null != thumbos){
                        Log.v(TAG, "thumbos != null");

                            try {
                                // JPEG quality 80 on a 0 to 100 scale.
                                ThumbImage.compress(Bitmap.CompressFormat.JPEG, 80, thumbos);
                            } finally {
                                thumbos.close();
                            }
                            Log.v(TAG, "thumbfile getAbsolutePath=" + thumbfile.getAbsolutePath());
                        }
                    }

                    // Both copies happen before any delete. A failed copy jumps to the catch, which
                    // leaves the external files in place and reports a cancel.
                    copy(sdcard_videoFilename, videoFilename);
                    copy(sdcard_snapshotFilename, snapshotFilename);
                    new File(sdcard_videoFilename).delete();
                    new File(sdcard_snapshotFilename).delete();

                    Log.v(TAG, "onVCFinish path="+videoFilename+ "   vfile="+videoName);
                    onVCFinish(videoName);
                }catch(Exception ex)
                {
                    ex.printStackTrace();
                    onVCCancel();
                }
            } else if (resultCode == RESULT_CANCELED) {
                Log.v(TAG, "onCancel");
                onVCCancel();
                // User cancelled the video capture
            } else {
                Log.v(TAG, "Failed to record video");
                onVCCancel();
                // Video capture failed
            }
            // Finishes after every outcome for this request, so each activity instance serves one
            // capture.
            this.finish();
        }
    }
}
