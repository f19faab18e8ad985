/*
 * Robolectric tests for the audio recording round trip between MainActivity and
 * AudioRecordingService. Each test starts recording through the static entry the engine uses and
 * builds the started service by hand from the captured intent. It then checks what reaches the
 * engine log once the service is destroyed: the finished file in the files dir on success, and
 * nothing when the recorder's stop throws.
 */
package com.solroria.edxschoolkiosk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaRecorder;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

public class AudioRecordTest extends EngineTest {
    @Test
    public void recordingEndsUpInTheFilesDir() throws Exception {
        MainActivity.callStartAudioRecord();
        idle();
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<AudioRecordingService> service =
                Robolectric.buildService(AudioRecordingService.class, start).create().startCommand(0, 1);
        File recording = new File(AudioRecordingService.sdcard_audioFilename);
        byte[] sound = "AAC-frames".getBytes();
        // Writes known bytes at the service's recording path, so the final comparison can prove
        // that the file arrived byte for byte.
        Files.write(recording.toPath(), sound);

        MainActivity.callStopAudioRecord();
        idle();
        assertEquals(AudioRecordingService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the service finishes the recording, so the report and the file are checked
        // only after this.
        service.destroy();
        String name = AudioRecordingService.audioBaseFilename + ".m4a";
        assertTrue(engine().contains("onAudioFinish(" + name + ")"));
        assertArrayEquals(sound, Files.readAllBytes(new File(app.getFilesDir(), name).toPath()));
        // The recording must be gone from its original path, not left behind next to the copy.
        assertFalse(recording.exists());
    }

    @Test
    public void recorderThatRefusesToStopIsReleasedAndNothingReported() {
        MainActivity.callStartAudioRecord();
        idle();
        ServiceController<AudioRecordingService> service = Robolectric.buildService(AudioRecordingService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Android's recorder throws on a stop that comes before any audio was received.
        MediaRecorder recorder = new MediaRecorder() {
            @Override public void stop() { throw new RuntimeException("stop failed"); }
        };
        // Swaps the throwing recorder into the service so that destroy meets a failing stop.
        ReflectionHelpers.setField(service.get(), "mRecorder", recorder);
        service.destroy();
        // The recorder must still end up released after its stop threw, and no finished recording
        // may be reported.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertFalse(engine().stream().anyMatch(l -> l.startsWith("onAudioFinish")));
    }
}
