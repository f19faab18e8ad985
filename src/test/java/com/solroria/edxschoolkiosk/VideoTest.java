/*
 * Runs the video features through their screens: the gallery picker leading to the trim screen,
 * the trim that transcodes a span into the files dir, the slice seek bar, the camera recorder that
 * moves its video and thumbnail, and the fullscreen player. Each MainActivity call starts an
 * activity that the test builds with Robolectric and answers through shadows. Trim results are
 * awaited with awaitEngine rather than read at once. ffmpeg makes a real clip, and ffprobe
 * measures the trimmed one.
 */
package com.solroria.edxschoolkiosk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class VideoTest extends EngineTest {
    /**
     * Runs an external command with stderr merged into stdout and stdin taken from /dev/null, so
     * the tool cannot wait on input. A non-zero exit fails with the output as the message;
     * otherwise the trimmed output is returned.
     */
    private static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /** callOpenVideo, the picker's answer for the video at path, and the trim screen it opens. */
    private TrimVideoActivity pickVideo(String path) {
        MainActivity.callOpenVideo();
        idle();
        // callOpenVideo starts the picker, which in turn asks the gallery for a result. Answering
        // with a media URI after setting Media.path makes the picker resolve it to path, finish
        // and start the trim screen.
        GalleryVideoPickerActivity picker = Robolectric.buildActivity(GalleryVideoPickerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        Media.path = path;
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/video/media/3")));
        assertTrue(picker.isFinishing());
        return Robolectric.buildActivity(TrimVideoActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
    }

    /** The media player's part: the video is prepared with the given duration. */
    private static void prepared(TrimVideoActivity trim, String path, int durationMs) throws Exception {
        // Registering the duration lets a real MediaPlayer prepare on this path under Robolectric.
        // The VideoView's own prepared listener is then called with that player, as the view would
        // call it once the video is ready.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        shadowOf((VideoView) trim.findViewById(R.id.video)).getOnPreparedListener().onPrepared(player);
    }

    @Test
    public void pickedVideoWithASpaceInItsPathIsTrimmedToTheChosenSpan() throws Exception {
        File source = new File(app.getCacheDir(), "field trip.mov");
        // Makes a four-second 320x240 test pattern at 10 frames per second. Its file name contains
        // a space, so the trim must handle such a path.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=4:size=320x240:rate=10",
                "-c:v", "mpeg4", source.getPath());
        TrimVideoActivity trim = pickVideo(source.getPath());
        prepared(trim, source.getPath(), 4000);
        VideoSliceSeekBar bar = trim.findViewById(R.id.seek_bar);
        // Keeps 1000 to 3000 ms, a two-second span, which ffprobe must measure to within 0.3 s.
        bar.setLeftProgress(1000);
        bar.setRightProgress(3000);
        trim.findViewById(R.id.trim_video_btn).performClick();

        String line = awaitEngine("onTrimFinish(");
        assertTrue(line, line.matches("onTrimFinish\\(tran\\.\\d+\\.mp4\\)"));
        // "onTrimFinish(" is 13 characters long, so the substring drops it and the closing
        // bracket, leaving the file name in the files dir.
        File result = new File(app.getFilesDir(), line.substring(13, line.length() - 1));
        double seconds = Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", result.getPath()));
        assertEquals(2.0, seconds, 0.3);
        assertTrue(trim.isFinishing());
    }

    @Test
    public void failedTranscodeGivesTrimCancel() throws Exception {
        File source = new File(app.getCacheDir(), "broken.mp4");
        // Text bytes cannot be decoded as video, so the transcode fails and only onTrimCancel is
        // expected.
        Files.write(source.toPath(), "not a video".getBytes());
        TrimVideoActivity trim = pickVideo(source.getPath());
        prepared(trim, source.getPath(), 4000);
        trim.findViewById(R.id.trim_video_btn).performClick();
        awaitEngine("onTrimCancel()");
        assertFalse(engine().stream().anyMatch(l -> l.startsWith("onTrimFinish")));
    }

    @Test
    public void spanOverSixtySecondsIsRefused() throws Exception {
        String path = new File(app.getCacheDir(), "long.mp4").getPath();
        // The file is never written. No thumb is moved, and the 90000 ms span is expected to be
        // refused with a toast, leaving the screen open.
        TrimVideoActivity trim = pickVideo(path);
        prepared(trim, path, 90000);
        trim.findViewById(R.id.trim_video_btn).performClick();
        assertEquals("Video < 60 sec", ShadowToast.getTextOfLatestToast());
        assertFalse(trim.isFinishing());
    }

    @Test
    public void sliceDragMovesTheNearerThumbKeepingTheMinimumGapUnlessBlocked() {
        VideoSliceSeekBar bar = new VideoSliceSeekBar(app, null);
        // The bar is 112 pixels wide over a range of 0 to 10000 ms, with the right thumb starting
        // at the end.
        bar.layout(0, 0, 112, 40);
        bar.setMaxValue(10000);
        bar.setProgressMinDiff(1000);
        bar.setRightProgress(10000);
        int[] reported = new int[2];
        bar.setSeekBarChangeListener((left, right) -> { reported[0] = left; reported[1] = right; });
        // A touch at x=100 grabs the right thumb, the nearer one. Dragging it to x=6 would put it
        // near 0, but the 1000 ms minimum gap from the left thumb at 0 stops it at 1000, as the
        // listener reports.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 20, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 6, 20, 0));
        assertArrayEquals(new int[] {0, 1000}, reported);
        assertEquals(1000, bar.getRightProgress());

        // Once the slice is blocked, a touch no longer moves the right thumb.
        bar.setSliceBlocked(true);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 20, 0));
        assertEquals(1000, bar.getRightProgress());
    }

    @Test
    public void cancelledPickerGivesPickerCancel() {
        MainActivity.callOpenVideo();
        idle();
        GalleryVideoPickerActivity picker = Robolectric.buildActivity(GalleryVideoPickerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(engine().contains("onVideoPickerCancel()"));
    }

    private CameraAppActivity openRecorder() {
        // The camera feature is declared so the recorder goes ahead with its capture request.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        MainActivity.callVideoRecord();
        idle();
        return Robolectric.buildActivity(CameraAppActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void recordedVideoAndThumbnailMoveIntoTheFilesDir() throws Exception {
        CameraAppActivity recorder = openRecorder();
        Intent capture = shadowOf(recorder).getNextStartedActivityForResult().intent;
        // Media.path names the file the capture was asked to write. The test writes bytes there
        // and registers its width, height and 4000 ms duration.
        File video = new File(Media.path);
        Files.write(video.toPath(), "mp4-bytes".getBytes());
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        // The frame sits at 2,000,000 microseconds, half of the 4000 ms duration. The test expects
        // a non-empty .jpg thumbnail from it beside the moved video.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 2000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        shadowOf(recorder).receiveResult(capture, Activity.RESULT_OK, null);

        String name = video.getName();
        assertTrue(engine().contains("onVCFinish(" + name + ")"));
        assertTrue(new File(app.getFilesDir(), name).exists());
        assertTrue(new File(app.getFilesDir(), name.replace(".mp4", ".jpg")).length() > 0);
        // The recording is moved, not copied, so the source file must be gone.
        assertFalse(video.exists());
    }

    @Test
    public void cancelledOrUnsavedRecordingGivesVCCancel() {
        CameraAppActivity recorder = openRecorder();
        shadowOf(recorder).receiveResult(shadowOf(recorder).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(engine().contains("onVCCancel()"));
        assertTrue(recorder.isFinishing());

        // The capture app answers OK but left no video to move.
        LOG.delete();
        // An OK answer with no video file written is expected to cancel just as a refused capture
        // does.
        recorder = openRecorder();
        shadowOf(recorder).receiveResult(shadowOf(recorder).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(engine().contains("onVCCancel()"));
    }

    @Test
    public void playerPlaysTheFileAndClosesOnCompletion() {
        MainActivity.callPlayVideoFullscreen("/data/lesson.mp4");
        idle();
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, shadowOf(app).getNextStartedActivity()).setup().get();
        VideoView view = player.findViewById(R.id.surfacevideoview);
        assertEquals("file:///data/lesson.mp4", shadowOf(view).getVideoURIString());
        shadowOf(view).getOnCompletionListener().onCompletion(new MediaPlayer());
        assertTrue(player.isFinishing());
    }
}
