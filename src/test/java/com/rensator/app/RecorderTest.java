/*
 * Follows a Recorder recording from permission to file. Starting is refused until the microphone
 * is allowed. A recording named by recKey is then written under the cache's recordings folder,
 * found again by getPath and deleted by remove.
 */
package com.rensator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    @Test
    public void recordsUnderTheCacheOnceTheMicrophoneIsAllowed() throws Exception {
        AppRun app = AppRun.start();
        assertEquals("麦克风权限未授予", app.call("Recorder", "start", "{\"recKey\":\"s 1\"}").error);
        // The permission dialog leaves the call open, so its data stays null until grant answers
        // the dialog.
        AppRun.Answer permission = app.call("Recorder", "requestPermission", "");
        assertNull("the dialog waits for the user", permission.data);
        app.grant("android.permission.RECORD_AUDIO");
        assertTrue(permission.data.getBoolean("granted"));

        assertEquals("缺少 recKey", app.call("Recorder", "start", "{}").error);
        assertTrue(app.call("Recorder", "start", "{\"recKey\":\"s 1\"}").data.getBoolean("started"));
        JSONObject stopped = app.call("Recorder", "stop", "").data;
        // The space in recKey "s 1" becomes an underscore in the file name. DeviceRecorder writes
        // the file on stop, which is why exists is true.
        File file = new File(new File(app.activity.getCacheDir(), "recordings"), "s_1.m4a");
        assertEquals(file.getAbsolutePath(), stopped.getString("path"));
        assertEquals("file://" + file.getAbsolutePath(), stopped.getString("uri"));
        assertTrue(stopped.getLong("durationMs") >= 0);
        assertTrue(stopped.getBoolean("exists"));

        JSONObject found = app.call("Recorder", "getPath", "{\"recKey\":\"s 1\"}").data;
        assertTrue(found.getBoolean("exists"));
        assertEquals(file.getAbsolutePath(), found.getString("path"));
        // remove deletes the file itself, so a later getPath reports it missing.
        assertTrue(app.call("Recorder", "remove", "{\"recKey\":\"s 1\"}").data.getBoolean("removed"));
        assertFalse(file.exists());
        assertFalse(app.call("Recorder", "getPath", "{\"recKey\":\"s 1\"}").data.getBoolean("exists"));
    }
}
