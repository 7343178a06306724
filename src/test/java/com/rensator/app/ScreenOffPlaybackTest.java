/*
 * Drives ScreenOffPlayback through AppRun and judges the foreground audio service by the plugin's
 * events, which trace reduces to states and clipIndex@positionMs progress marks. Every source
 * lasts AppRun.MEDIA_MS, 2000 ms, and the traces show a mark every 250 ms of device time. Each
 * wait therefore covers a known number of marks. After each test, any playback still running is
 * stopped.
 */
package com.rensator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;

import standin.DocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class ScreenOffPlaybackTest {

    /**
     * A clip with endSec 0.5, so each pass ends at 500 ms after marks at 250 and 500.
     */
    private static final String CLIP = "{\"uri\":\"file:///sdcard/%s.mp3\",\"endSec\":0.5}";
    private AppRun app;

    @After
    public void stopPlayback() throws Exception {
        // Stops only when getInstance shows a running service, and the 10 ms wait lets the stop
        // reach it.
        if (ScreenOffAudioService.getInstance() != null) {
            app.call("ScreenOffPlayback", "stop", "");
            app.waitMs(10);
        }
    }

    /** The events so far: each state, and each progress as clipIndex@positionMs. */
    private String trace() throws Exception {
        StringBuilder trace = new StringBuilder();
        for (String event : app.events) {
            // Each event is "Plugin.event {json}", so the JSON starts after the first space.
            // Progress events add clipIndex@positionMs and all others add their state.
            JSONObject data = new JSONObject(event.substring(event.indexOf(' ') + 1));
            trace.append(trace.length() == 0 ? "" : " ").append(event.startsWith("ScreenOffPlayback.progress")
                    ? data.getInt("clipIndex") + "@" + data.getInt("positionMs") : data.getString("state"));
        }
        return trace.toString();
    }

    private String playlist(int mode, int startIndex, int repeat, String... clips) {
        StringBuilder list = new StringBuilder();
        // For example, playlist(0, 0, 2, "a", "b") gives clips a.mp3 and b.mp3 with endSec 0.5,
        // mode 0, start index 0 and two plays per clip.
        for (String clip : clips) list.append(list.length() == 0 ? "" : ",").append(String.format(CLIP, clip));
        return "{\"playlist\":[" + list + "],\"mode\":" + mode + ",\"startIndex\":" + startIndex + ",\"repeatPerClip\":" + repeat + "}";
    }

    @Test
    public void playsInTheForegroundAndObeysTheControls() throws Exception {
        app = AppRun.start();
        assertTrue(app.call("ScreenOffPlayback", "isSupported", "").data.getBoolean("supported"));
        app.call("ScreenOffPlayback", "start", "{\"uri\":\"file:///sdcard/a.mp3\",\"title\":\"T\"}");
        // With no endSec the clip runs toward 2000 ms, so 600 ms yields only the marks at 250 and
        // 500.
        app.waitMs(600);
        assertEquals("playing 0@250 0@500", trace());
        Notification notification = shadowOf(ScreenOffAudioService.getInstance()).getLastForegroundNotification();
        assertEquals("T", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_stop, notification.actions[0].getIcon().getResId());
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));

        app.events.clear();
        app.call("ScreenOffPlayback", "pause", "");
        app.call("ScreenOffPlayback", "seek", "{\"positionMs\":1500}");
        app.call("ScreenOffPlayback", "resume", "");
        app.call("ScreenOffPlayback", "setMetadata", "{\"title\":\"New\",\"artist\":\"A\"}");
        app.waitMs(300);
        // A seek to 1500 while paused, then resume: 300 ms later the single mark is 1750, and
        // setMetadata has retitled notification 1.
        assertEquals("paused playing 0@1750", trace());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("New", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE));

        app.call("ScreenOffPlayback", "stop", "");
        app.waitMs(10);
        assertTrue(trace(), trace().endsWith(" stopped"));
        assertNull(ScreenOffAudioService.getInstance());
    }

    @Test
    public void eachClipPlaysRepeatPerClipTimesToItsEndThenNormalModeEnds() throws Exception {
        app = AppRun.start();
        app.call("ScreenOffPlayback", "start", playlist(0, 0, 2, "a", "b"));
        app.waitMs(2300);
        // Two 500 ms passes of clip 0 and two of clip 1 come to 2000 ms. Normal mode then ends and
        // releases the wake lock.
        assertEquals("playing 0@250 0@500 playing 0@250 0@500 playing 1@250 1@500 playing 1@250 1@500 ended", trace());
        assertFalse("the wake lock goes at the end", ShadowPowerManager.getLatestWakeLock().isHeld());

        app.events.clear();
        app.waitMs(1000);
        app.call("ScreenOffPlayback", "resume", "");
        app.waitMs(900);
        // No events come during the 1000 ms after the end, and resume then plays clip 1 again
        // through to ended.
        assertEquals("the end paused the player", "playing 1@750 playing 1@250 1@500 ended", trace());

        app.events.clear();
        app.call("ScreenOffPlayback", "start", "{\"uri\":\"file:///sdcard/c.mp3\",\"positionMs\":1500}");
        app.waitMs(800);
        // Starting at 1500 in a 2000 ms source leaves one or two marks before ended, and the
        // pattern accepts either.
        assertTrue("a single clip plays once: " + trace(), trace().matches("playing 0@1750( 0@2000)? ended"));
    }

    @Test
    public void aContentClipKeepsOneCacheCopy() throws Exception {
        app = AppRun.start();
        Files.write(new File(Environment.getExternalStoragePublicDirectory(""), "a.mp3").toPath(), new byte[64]);
        app.call("ScreenOffPlayback", "start", "{\"playlist\":[{\"uri\":\"content://" + DocumentsProvider.AUTHORITY
                + "/document/primary%3Aa.mp3\",\"endSec\":0.5}],\"repeatPerClip\":2}");
        app.waitMs(800);
        assertTrue(trace(), trace().startsWith("playing 0@250 0@500 playing 0@250"));
        // After the second pass starts, audio_tmp in the cache holds exactly one file.
        assertEquals(1, new File(app.activity.getCacheDir(), "audio_tmp").list().length);
    }

    @Test
    public void collectionLoopGoesBackToTheFirstClipAndSentenceLoopToTheStart() throws Exception {
        app = AppRun.start();
        // Mode 2 from start index 1 over a, b and c plays clip 1, then clip 2, and wraps to clip
        // 0.
        app.call("ScreenOffPlayback", "start", playlist(2, 1, 1, "a", "b", "c"));
        app.waitMs(1600);
        assertTrue(trace(), trace().startsWith("playing 1@250 1@500 playing 2@250 2@500 playing 0@250"));

        app.call("ScreenOffPlayback", "stop", "");
        app.waitMs(10);
        app.events.clear();
        // Mode 1 with the same list plays clip 1, then clip 2, and goes back to clip 1, the start
        // index, rather than 0.
        app.call("ScreenOffPlayback", "start", playlist(1, 1, 1, "a", "b", "c"));
        app.waitMs(1600);
        assertTrue(trace(), trace().startsWith("playing 1@250 1@500 playing 2@250 2@500 playing 1@250"));
    }

    @Test
    public void seekIsClampedToTheClip() throws Exception {
        app = AppRun.start();
        app.call("ScreenOffPlayback", "start", "{\"playlist\":[{\"uri\":\"file:///sdcard/a.mp3\",\"startSec\":0.5,\"endSec\":1.5}]}");
        app.waitMs(20);
        app.call("ScreenOffPlayback", "pause", "");
        // The clip spans 500 to 1500 ms. A seek to 100 lands on its start, so the mark 250 ms
        // after resume reads 750.
        app.call("ScreenOffPlayback", "seek", "{\"positionMs\":100}");
        app.call("ScreenOffPlayback", "resume", "");
        app.waitMs(260);
        // A seek to 9000 is not taken as given: the next mark falls between 1700 and 1750, and the
        // clip then ends.
        app.call("ScreenOffPlayback", "seek", "{\"positionMs\":9000}");
        app.waitMs(260);
        assertTrue(trace(), trace().matches("playing paused playing 0@750 0@17[0-5]0 ended"));
    }

    @Test
    public void prepareOnlyArmsWithoutAPlayerUntilAStart() throws Exception {
        app = AppRun.start();
        // prepareOnly starts the service with its foreground notification but plays nothing, so
        // resume below sends no events.
        app.call("ScreenOffPlayback", "start", "{\"uri\":\"file:///sdcard/a.mp3\",\"prepareOnly\":true}");
        app.waitMs(20);
        assertNotNull(shadowOf(ScreenOffAudioService.getInstance()).getLastForegroundNotification());
        app.call("ScreenOffPlayback", "resume", "");
        app.waitMs(300);
        assertEquals("", trace());

        app.call("ScreenOffPlayback", "start", "{\"uri\":\"file:///sdcard/a.mp3\"}");
        app.waitMs(300);
        assertEquals("playing 0@250", trace());
    }

    @Test
    public void startWithoutUriOrPlaylistRejects() throws Exception {
        assertEquals("uri 为空", AppRun.start().call("ScreenOffPlayback", "start", "{\"title\":\"T\"}").error);
    }

    @Test
    public void controlsWithoutARunningServiceResolveAndStartNone() throws Exception {
        app = AppRun.start();
        for (String control : new String[]{"pause", "resume", "seek", "stop"}) {
            // Each control resolves with data even though nothing plays. The same argument, with
            // positionMs for seek, goes to every control.
            assertNotNull(control, app.call("ScreenOffPlayback", control, "{\"positionMs\":10}").data);
        }
        app.waitMs(10);
        assertNull(ScreenOffAudioService.getInstance());
        assertEquals("", trace());
    }
}
