package com.solroria.edxschoolkiosk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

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
        Files.write(recording.toPath(), sound);

        MainActivity.callStopAudioRecord();
        idle();
        assertEquals(AudioRecordingService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        String name = AudioRecordingService.audioBaseFilename + ".m4a";
        assertTrue(engine().contains("onAudioFinish(" + name + ")"));
        assertArrayEquals(sound, Files.readAllBytes(new File(app.getFilesDir(), name).toPath()));
        assertFalse(recording.exists());
    }
}
