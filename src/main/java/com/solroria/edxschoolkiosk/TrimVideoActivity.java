/*
 * Lets the user pick a start and end point in a video, preview that span, and cut it into a new
 * clip in the app's files directory. onCreate reads the source path from the launching intent and
 * loads it into the VideoView; the seek bar range and the three buttons are wired up only once the
 * player is prepared. The trim button runs an AsyncTask that calls ConvertVideo in the background
 * and writes a JPEG thumbnail beside the result. Back on the main thread, the task reports the
 * output name or a cancel through the two native callbacks and closes the screen. A Handler polls
 * playback every 50 ms so the seek bar follows the preview.
 */
package com.solroria.edxschoolkiosk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.solroria.canvas.util.ConvertVideo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;

public class TrimVideoActivity extends Activity {
	private static final String TAG = "TrimVideoActivity";
	/**
	 * Upper bound in seconds for a clip; the trim button accepts only spans of 1 to this many
	 * whole seconds, and the same value appears in the rejection toast.
	 */
	public static int captureSecond = 60;

	TextView textViewLeft;
	TextView textViewRight;
	VideoSliceSeekBar videoSliceSeekBar;
	VideoView videoView;

	View videoControlBtn;
	View trimVideoBtn;
	View backBtn;
	
	String selectstr = null;
	
	/**
	 * Whole-second copies of the thumb positions, written only by the seek bar listener; while
	 * both are 0 the span is 0 and a trim is rejected.
	 */
	int curLeftSec = 0;
	int curRightSec = 0;

	/**
	 * Set by the background transcode and read in onPostExecute; outputfilename is the bare name
	 * passed to the native finish callback, while fulltranscodefilename is the absolute path
	 * deleted on failure.
	 */
	public String outputfilename = null;
	public String storagePathname = null;
	public String fullfilename = null;
	public String fulltranscodefilename = null;
	
	ConvertVideo convertV = new ConvertVideo();
	private String workingPath;
	private AsyncTask<Void, Void, Void> trancVideo;
	private StateObserver videoStateObserver = new StateObserver();

    // Progress Bar
	ProgressBar progressBar;

	private Context context;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = this;
        // getExtras() is used directly, so the launching intent must carry a "selectstr" string
        // with the source video path.
        selectstr = this.getIntent().getExtras().getString("selectstr");
		Log.v(TAG, "selectstr path="+selectstr);
		
        setContentView(R.layout.activity_trimvideo);
       

        textViewLeft = (TextView) findViewById(R.id.left_pointer);
        textViewRight = (TextView) findViewById(R.id.right_pointer);
        videoSliceSeekBar = (VideoSliceSeekBar) findViewById(R.id.seek_bar);
        videoView = (VideoView) findViewById(R.id.video);

        videoControlBtn = findViewById(R.id.video_control_btn);
        trimVideoBtn = findViewById(R.id.trim_video_btn);
        backBtn = findViewById(R.id.back_btn);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
        
        // Transcoded clips and their thumbnails are written under this internal files directory.
        workingPath = getApplicationContext().getFilesDir().getAbsolutePath();  

        initVideoView();
    }

	@Override
	public void onBackPressed(){
		// Back starts the video picker explicitly before the default handling closes this
		// activity.
		startActivity(new Intent(context, GalleryVideoPickerActivity.class));
	    super.onBackPressed();
	}

    private void initVideoView() {
        // Everything that needs the video's duration is set up here, so until the player is
        // prepared the buttons have no click listeners and do nothing.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoSliceSeekBar.setSeekBarChangeListener(new VideoSliceSeekBar.SeekBarChangeListener() {
                    @Override
                    public void SeekBarValueChanged(int leftThumb, int rightThumb) {
                        // Thumb values arrive in milliseconds; labels show m:ss and the second
                        // fields truncate, e.g. 12,900 ms becomes 12.
                        textViewLeft.setText(getTimeForTrackFormat(leftThumb, false));
                        textViewRight.setText(getTimeForTrackFormat(rightThumb, false));
                        curLeftSec =  getTimeForTrackFormatInSec(leftThumb);
                        curRightSec =  getTimeForTrackFormatInSec(rightThumb);
                    }
                });
                // The seek bar works in milliseconds over the whole clip and starts fully
                // selected; the minimum thumb gap is a tenth of the duration, e.g. 9,000 ms for a
                // 90,000 ms video.
                videoSliceSeekBar.setMaxValue(mp.getDuration());
                videoSliceSeekBar.setLeftProgress(0);
                videoSliceSeekBar.setRightProgress(mp.getDuration());
                videoSliceSeekBar.setProgressMinDiff(mp.getDuration()/10);

                videoControlBtn.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        performVideoViewClick();
                    }
                });
                trimVideoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                    	int start = curLeftSec;
                    	int diff = curRightSec - start;
                    	// E.g. thumbs at 12 s and 75 s give diff 63, which exceeds the default 60
                    	// and only shows the toast, while 12 s and 40 s start a 28-second
                    	// transcode.
                    	if (diff <=0 || diff > captureSecond){
	                        Toast.makeText(context, "Video < "+ captureSecond + " sec", Toast.LENGTH_SHORT).show();
                    	} else {  			
                           // The task captures the seconds values now, so thumb moves after this
                           // do not change a running trim.
                           trancVideo = new FFTranscodeVideo(selectstr, start, diff).execute();
                    	}
                        Log.v(TAG, "start="+start+" diff="+diff+" Use="+selectstr);
                    }
                });
                
                backBtn.setOnClickListener(new View.OnClickListener() {
                	@Override public void onClick(View v) {
        		       	Intent intent = new Intent(context, GalleryVideoPickerActivity.class);
        		    	startActivity(intent);
        		    	finish();
                	}
                });
            }
        });

        videoView.setVideoPath(selectstr);
    }

    /**
     * Toggles preview playback: pausing unlocks the thumbs and hides the playing-position marker;
     * starting rewinds to the left thumb, locks the thumbs and begins polling.
     */
    private void performVideoViewClick() {
        if (videoView.isPlaying()) {
            videoView.pause();
            videoSliceSeekBar.setSliceBlocked(false);
            videoSliceSeekBar.removeVideoStatusThumb();
        } else {
            videoView.seekTo(videoSliceSeekBar.getLeftProgress());
            videoView.start();
            videoSliceSeekBar.setSliceBlocked(true);
            videoSliceSeekBar.videoPlayingProgress(videoSliceSeekBar.getLeftProgress());
            // Polling stops playback once it passes the right thumb, so a preview covers only the
            // chosen span.
            videoStateObserver.startVideoProgressObserving();
        }
    }
    
    //getTimeForTrackFormat generate minute and second
    public static String getTimeForTrackFormat(int totalMillis, boolean includeMillis) {
    	// Splits milliseconds into minutes and leftover seconds, dropping any remainder; e.g.
    	// 125,000 ms gives "2:05", or "02:05" when includeMillis is true, since that flag only
    	// zero-pads minutes below ten.
    	int minutes = totalMillis / (60 * 1000);
    	int seconds = (totalMillis - minutes * 60 * 1000) / 1000;
    	String result;
    	result = (includeMillis && minutes < 10 ? "0" : "") + minutes + ":";
    	result += seconds < 10 ? ("0" + seconds) : seconds;
    	return result;
    }

    /**
     * Integer division truncates, so 59,999 ms counts as 59 seconds.
     */
    public static int getTimeForTrackFormatInSec(int totalMillis) {
    	return totalMillis / 1000;
    }

    /**
     * Results are handed to native code: onTrimFinish gets the output file name, and onTrimCancel
     * is called when the transcode did not succeed.
     */
    public static native void onTrimFinish(String result);
    public static native void onTrimCancel();
    
    /**
     * Runs one trim: onPreExecute locks the UI on the main thread, doInBackground transcodes off
     * it, and onPostExecute reports the result and ends the activity.
     */
    private class FFTranscodeVideo extends AsyncTask<Void, Void, Void> {
		private boolean isSuccess = false;
		private ProgressDialog progressDialog;
		private String mediaPath;
		private int startTime;
		private int length;
		private int endTime;

        
        private FFTranscodeVideo(String mpath, int start, int diffTime){
        	mediaPath = mpath;
        	startTime = start;
        	length = diffTime;
        	endTime = startTime + length;
        }
        
		@Override
		protected void onPreExecute() {
			// The seek bar is hidden and every button disabled so no second trim, preview or exit
			// can start while the task runs; they stay disabled because the activity finishes
			// afterwards.
			videoSliceSeekBar.setSliceBlocked(true);	
	        videoSliceSeekBar.setVisibility(View.GONE);
	        videoControlBtn.setEnabled(false);
	        trimVideoBtn.setEnabled(false);
	        backBtn.setEnabled(false);
			progressDialog = ProgressDialog.show(context, "Trancode video", "Please wait...", true);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			transcodeVideo();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			super.onPostExecute(result);
			// A thrown exception and a nonzero return from the convert both reach the else branch,
			// where the partial output file is removed.
			if (isSuccess){
				onTrimFinish(outputfilename);
			}
			else{
	        	// onDelete returns false when the file was never created; that result is only
	        	// logged.
	        	boolean del = onDelete(new File(fulltranscodefilename));
	            Log.v(TAG, "FFmpeg transcode finished - isSuccess="+isSuccess+" delete transcode="+del+" file="+fulltranscodefilename);
				onTrimCancel();				
			}
			// Both outcomes end this activity, so each trim triggers exactly one of the two native
			// callbacks.
			finish();
		}

		private void transcodeVideo() {
			// isSuccess becomes true only when startConvert returns 0, ffmpeg's exit code for success.
			isSuccess = false;
			try {
				// mkdirs creates the working directory when it is absent.
				File storagePath = new File(workingPath);
				storagePath.mkdirs();

				storagePathname = storagePath.getAbsolutePath();

				// The current time in milliseconds names both outputs, so the clip and its
				// thumbnail share a stem, e.g. tran.<millis>.mp4 and tran.<millis>.jpg.
				String name = "" + new Date().getTime();

	        	outputfilename = String.format("tran.%s.mp4", name);
	            String outputfilethumb = String.format("tran.%s.jpg", name);
	            File transcodfile = new File(storagePathname, outputfilename);
	                            
	            fullfilename = mediaPath;
	            fulltranscodefilename = transcodfile.getAbsolutePath();

				try { 
					Log.v(TAG, "inputfile = "+fullfilename);
		            Log.v(TAG, "outputfile = "+fulltranscodefilename);
		            
		    		isSuccess = convertV.startConvert(fullfilename, 640, fulltranscodefilename, startTime, length, false) == 0;
	                Log.v(TAG, "FFmpeg transcode isSuccess=" + isSuccess);
				}
				
				catch (Exception e) {
					isSuccess = false;
		            Log.v(TAG, "FFmpeg transcode failed");
					e.printStackTrace();
				}

		        Log.v(TAG, "storagePath path=" + storagePath);
		        Log.v(TAG, "outputfilethumb path=" + outputfilethumb);
				// A thumbnail is attempted whether or not the convert succeeded.
				File thumbfile = new File(storagePath, outputfilethumb);
	            if(thumbfile != null) {
		            Log.v(TAG, "thumbfile != null");
		            Log.v(TAG, "fulltranscodefilename path=" + fulltranscodefilename);

					// The frame is taken from the new clip, not the source, and cropped to 256 by
					// 192.
					Bitmap ThumbImage = getVideoThumbnail(fulltranscodefilename, 256, 192,
							MediaStore.Images.Thumbnails.MINI_KIND);
		            if(ThumbImage == null) {
			            // No frame, no thumbnail file.
			            Log.v(TAG, "ThumbImage is null");
		            } else {
			            Log.v(TAG, "ThumbImage != null");
						// An exception while writing the JPEG falls to the outer catch and is only
						// printed, so it never changes isSuccess.
						OutputStream thumbos = new BufferedOutputStream(new FileOutputStream(thumbfile));
			            if(thumbos != null) {
				            Log.v(TAG, "thumbos != null");
			            }
						ThumbImage.compress(Bitmap.CompressFormat.JPEG, 80, thumbos);

						thumbos.close();
			           Log.v(TAG, "thumbfile getAbsolutePath="+thumbfile.getAbsolutePath());
		            }
		    	} 
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
    
    /**
     * Created in a field initializer, so it is bound to the looper of the thread that builds the
     * activity, and handleMessage touches the views on that thread.
     */
    private class StateObserver extends Handler {
        private boolean alreadyStarted = false;

        private Runnable observerWork = new Runnable() {
            @Override public void run() { startVideoProgressObserving(); }
        };

        private void startVideoProgressObserving() {
            // The flag keeps at most one poll queued, so repeated play presses while a message is
            // pending add nothing.
            if (!alreadyStarted) {
                alreadyStarted = true;
                sendEmptyMessage(0);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            alreadyStarted = false;
            videoSliceSeekBar.videoPlayingProgress(videoView.getCurrentPosition());
            // The poll repeats every 50 ms while playing and before the right thumb; reaching the
            // thumb or stopping pauses playback and makes the seek bar editable again.
            if (videoView.isPlaying() && videoView.getCurrentPosition() < videoSliceSeekBar.getRightProgress()) {
                postDelayed(observerWork, 50);
            } else {
                if (videoView.isPlaying()) {
                	videoView.pause();
                }
                videoSliceSeekBar.setSliceBlocked(false);
                videoSliceSeekBar.removeVideoStatusThumb();
            }
        }
    }
    
    
    /**
     * Deletes a file or directory tree depth first; returns false if the path does not exist,
     * otherwise true only when every delete succeeded, since each result is ANDed in.
     */
    public boolean onDelete(File dirOrFile){
		boolean result = true;
	    if(dirOrFile.exists()){
			if (dirOrFile.isDirectory()){
				for(File f : dirOrFile.listFiles()){ 
					result &= onDelete(f);
				}
				result &= dirOrFile.delete();
			} else {
				if (dirOrFile.isFile()){
					result &= dirOrFile.delete();
				}
			}
		} else {
			return false;
		}
		return result;
	}
    
	/**
	 * Grabs a frame with ThumbnailUtils and center-crops it to width by height, recycling the full
	 * frame; returns null when no frame can be extracted.
	 */
	public Bitmap getVideoThumbnail(String filePath, int width, int height, int kind) {
		Bitmap rawBitmap = ThumbnailUtils.createVideoThumbnail(filePath, kind);
		if (rawBitmap == null) {
			return null;
		}
		return ThumbnailUtils.extractThumbnail(rawBitmap,
				width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}	
	
	
}
