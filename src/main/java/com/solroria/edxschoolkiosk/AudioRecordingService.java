/*
 * Records microphone audio into an AAC .m4a file on external storage. When recording ends, it
 * moves the file into the app's private files folder and reports the file's name to native code
 * through onAudioFinish. onCreate resolves the shared storage folder, and onStartCommand starts a
 * recording under a fresh UUID name. stopRecording saves the file and stops the service; the
 * recorder's size or time limit, or the service's destruction, calls it. The public static path
 * fields are overwritten on each start and read back when the file is saved.
 */
package com.solroria.edxschoolkiosk;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class AudioRecordingService extends Service implements MediaRecorder.OnInfoListener
{
    public static String audioFilename;
    public static String audioBaseFilename;
    public static String storageDirectory;
    public static String sdcard_audioFilename;

    /**
     * With the 64 kbit/s bit rate set below, roughly 8,000 bytes are written per second. This
     * 1,000,000-byte cap is therefore reached near 125 s, before the 180,000 ms time limit.
     */
    private long Audio_MAX_FILE_SIZE = 1000000; //Max Audio size 1MB
    private int Audio_MAX_TIME_MS = 180000; //Max 3 Minutes Audio Recording
    private MediaRecorder mRecorder ;
    private long mStartTime = 0;

    private int[] amplitudes = new int[100];
    private int amplitudeIndex = 0;
    private File mOutputFile;

    /**
     * Receives only the file name, e.g. "<uuid>.m4a"; by then the file itself sits in the app's
     * files folder.
     */
    public static native void onAudioFinish(String vfile);
    public AudioRecordingService() {
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        getStorageDirectory(); //get SD Card Directory
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        this.startRecording();
        // START_STICKY lets the system restart the service after it is killed; the restart calls
        // onStartCommand again and starts a new recording.
        return START_STICKY;
    }

    private void startRecording()
    {
        mRecorder = new MediaRecorder();
        // The listener routes the size and duration limits to onInfo, which ends and saves the
        // recording.
        mRecorder.setOnInfoListener(this);
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setMaxDuration(Audio_MAX_TIME_MS);
        mRecorder.setMaxFileSize(Audio_MAX_FILE_SIZE);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        mRecorder.setAudioEncodingBitRate(64000);
        mRecorder.setAudioSamplingRate(16000);


        // Only creates the "Voice Recorder" folder under the external storage root; the recorder
        // writes to sdcard_audioFilename, which is set below.
        mOutputFile = getOutputFile();
        mOutputFile.getParentFile().mkdirs();

        // One UUID names the file in both places, so the external copy and the private copy share
        // the name that is reported to native code.
        audioBaseFilename = UUID.randomUUID().toString();
        String audioName = audioBaseFilename + ".m4a";
        audioFilename = getFilesDir() + "/"+audioName;
        sdcard_audioFilename = storageDirectory + "/"+audioName;
        Log.v(ContentValues.TAG, "audio path="+audioFilename);
        Log.v(ContentValues.TAG, "sd video path="+sdcard_audioFilename);

        mRecorder.setOutputFile(new File(sdcard_audioFilename).getAbsolutePath());

        try {
            mRecorder.prepare();
            mRecorder.start();
            mStartTime = SystemClock.elapsedRealtime();
        } catch (IOException e) {
            // Nothing is recording: release the recorder, so that a later stop skips it.
            Log.e(ContentValues.TAG, "audio prepare failed " + e);
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * saveFile is cleared when stop fails, so an unusable file is not copied. A second call, as
     * from onDestroy after a limit already ended the recording, finds mRecorder null. Once the
     * external file is gone, its copy throws and the exception is only printed, so onAudioFinish
     * is not sent again.
     */
    protected void stopRecording(boolean saveFile) {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                // Android throws when no audio was received yet: the file is no valid recording.
                Log.e(ContentValues.TAG, "audio stop failed " + e);
                saveFile = false;
            }
            mRecorder.release();
        }
        mRecorder = null;
        mStartTime = 0;

        if (saveFile) {
            try {
                String audioName = audioBaseFilename + ".m4a";
                // The copy must finish before the external file is deleted; if the copy throws,
                // the catch skips both the delete and onAudioFinish.
                copy(sdcard_audioFilename, audioFilename);
                new File(sdcard_audioFilename).delete();

                onAudioFinish(audioName);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        //For Service to End
        this.stopSelf();
    }

    /**
     * Proceeds unless external storage is in one of six unusable states. storageDirectory becomes
     * the storage root plus "/ALS" when that folder exists or could be created, and the bare root
     * otherwise. In an unusable state it keeps its prior value.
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
                    Log.v(ContentValues.TAG, "Folder " + storageDirectory + " does not exist, folder created.");
                } else
                    Log.v(ContentValues.TAG, "Folder " + storageDirectory + " does not exist, cannot create folder.");
            } else
                storageDirectory = storageDirectory + '/' + "ALS";
        }
    }

    private File getOutputFile() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US);
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath().toString()
                + "/Voice Recorder/RECORDING_"
                + dateFormat.format(new Date()) + ".m4a");
    }

    /**
     * Copies the whole file in one channel transfer, replacing any existing target;
     * try-with-resources closes both streams even when the transfer throws.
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
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Both limits end the recording and keep the file; other info codes are ignored.
        if(what ==MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            stopRecording(true);
        } else if (what ==MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            stopRecording(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRecording(true);
    }
}
