package com.solroria.edxschoolkiosk;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayer extends Activity
implements MediaPlayer.OnCompletionListener,MediaPlayer.OnPreparedListener {
	
  private static final String TAG = "VideoPlayer";
  private VideoView mVideoView;
  public  String filestr = null;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);	    
    filestr = this.getIntent().getExtras().getString("filestr");
	Log.v(TAG, "filestr path="+filestr);

    setContentView(R.layout.videoplayer);

    mVideoView = (VideoView) findViewById(R.id.surfacevideoview);

       // Add media controller
    MediaController mc = new MediaController(VideoPlayer.this);
    mc.setAnchorView(mVideoView);
    mVideoView.setMediaController(mc);
    mVideoView.setVideoURI(Uri.parse("file://"+filestr));
    mVideoView.setOnCompletionListener(this);
    mVideoView.setOnPreparedListener(this);

    // VideoView holds this start request until preparation completes.
    mVideoView.start();	    
 }

  @Override
  public void onCompletion (MediaPlayer mediaPlayer) {
    finish();
    return;
  }

  @Override
  public void onPrepared(MediaPlayer mediaplayer) {
      // Duration in milliseconds, logged once the media is ready.
      Log.i("VideoPlayer","Duration = " + mVideoView.getDuration());
  }
}
