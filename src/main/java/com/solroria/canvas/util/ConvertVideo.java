/*
 * Builds an ffmpeg-style argument list that cuts a time window out of a video, scales it to a
 * given width and re-encodes it as MPEG-4. It then runs the list through the native ffmpegcore and
 * returns that call's integer result.
 */
package com.solroria.canvas.util;

import android.text.TextUtils;
import android.util.Log;

public class ConvertVideo {
    private String TAG = this.getClass().getName();

    static {
        // Runs once when the class is first loaded, so every native library is in place before
        // ffmpegcore can be called.
        System.loadLibrary("avutil-54");
        System.loadLibrary("swresample-1");
        System.loadLibrary("avcodec-56");
        System.loadLibrary("avformat-56");
        System.loadLibrary("swscale-3");
        System.loadLibrary("postproc-53");
        System.loadLibrary("avfilter-5");
        System.loadLibrary("avdevice-56");
        System.loadLibrary("sfftranscoder");
    }

    public int startConvert(String inputFilename, int targetWidth, String outputFilename, int start_sec_time, int duration_sec, boolean mute)
    {
        Log.v("ConvertVideo", "convert Video Cmdline start");

        String[] cmdline;
        // Example: start 5, duration 10 and width 480 give "-ss 5 -t 10 ... -vf scale=480:-1",
        // where -1 lets the height follow the aspect ratio. When muted, -an drops the audio;
        // otherwise the audio stream is copied unchanged.
        if (mute == true)
            cmdline = new String[] {"ffmpeg", "-i", inputFilename, "-ss", ""+start_sec_time, "-t", ""+duration_sec, "-vcodec", "mpeg4", "-an", "-vf", "scale="+targetWidth+":-1", outputFilename};
        else
            cmdline = new String[] {"ffmpeg", "-i", inputFilename, "-ss", ""+start_sec_time, "-t", ""+duration_sec, "-vcodec", "mpeg4", "-acodec", "copy", "-vf", "scale="+targetWidth+":-1", outputFilename};

        Log.v("ConvertVideo", "convert Video Cmdline="+TextUtils.join(" ", cmdline));
        // One argument per array entry, so file names may contain spaces. The array length is
        // passed as argc.
        int tmp = ffmpegcore(cmdline.length, cmdline);

        Log.v("ConvertVideo", "convertVideo="+tmp);
        return tmp;
    }

    public native int ffmpegcore(int len, String[] cmdline);
}
