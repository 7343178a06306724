/*
 * Checks that getBuiltinAudio lists the bundled entries and copies their audio into files/builtin
 * only when the app's version name changes.
 */
package com.rensator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BuiltinAudioTest {

    @Test
    public void listsTheBuiltinEntriesCopiedOncePerAppVersion() throws Exception {
        AppRun app = AppRun.start();
        JSONObject entry = app.call("BuiltinAudio", "getBuiltinAudio", "").data.getJSONArray("list").getJSONObject(0);
        File audio = new File(new File(app.activity.getFilesDir(), "builtin"), "hello.wav");
        assertEquals("hello", entry.getString("id"));
        assertEquals("Hello", entry.getString("name"));
        assertEquals("file://" + audio.getAbsolutePath(), entry.getString("audioUri"));
        assertEquals("", entry.getString("videoUri"));
        assertEquals("audio", entry.getString("mediaType"));
        assertEquals("1\n00:00:00,000 --> 00:00:01,000\nHello!\n", entry.getString("srtContent"));
        assertTrue(audio.exists());

        // Deleting the copy shows whether the copy step runs again: with the version unchanged,
        // nothing is rewritten.
        assertTrue(audio.delete());
        app.call("BuiltinAudio", "getBuiltinAudio", "");
        assertFalse("the same version copies nothing again", audio.exists());

        // Setting versionName to 1.1 in the shadow package info makes the next call copy afresh.
        shadowOf(app.activity.getPackageManager()).getInternalMutablePackageInfo("com.rensator.app").versionName = "1.1";
        app.call("BuiltinAudio", "getBuiltinAudio", "");
        assertTrue("a new version copies afresh", audio.exists());
    }
}
