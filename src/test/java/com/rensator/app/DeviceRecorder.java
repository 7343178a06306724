package com.rensator.app;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the device's microphone and encoder, which AppRun plays for the app (registered in
 * robolectric.properties): the microphone hears silence, and stop() writes that recording to the
 * output file, as a device's recorder leaves its file. Robolectric's own recorder writes nothing.
 */
@Implements(MediaRecorder.class)
public class DeviceRecorder extends ShadowMediaRecorder {

    /** A short stretch of silence. */
    private static final int RECORDING_BYTES = 1024;

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(new byte[RECORDING_BYTES]);
        } catch (IOException e) {
            throw new IllegalStateException("could not write the recording", e);
        }
    }
}
