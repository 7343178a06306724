/*
 * Forwards playback commands from JavaScript to ScreenOffAudioService as Intents and resolves each
 * call as soon as the Intent is sent, without waiting for the service to act. start sends either a
 * playlist or a single uri, both under ACTION_START. pause, resume, seek, setMetadata and stop do
 * nothing when ScreenOffAudioService.getInstance() is null, so they never launch the service. A
 * static instance field is the shared state that lets the service push events back to JavaScript
 * listeners through sendEvent.
 */
package com.rensator.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 熄屏播放插件（后台音频播放控制）
 *
 * 通过 ScreenOffAudioService 在熄屏/切后台时控制音频播放（start/pause/resume/seek/stop）。
 *
 * JS 调用示例：
 *   await ScreenOffPlayback.start({ uri, positionMs, title, artist });
 *   await ScreenOffPlayback.start({ playlist, startIndex, mode, repeatPerClip });
 *   await ScreenOffPlayback.pause();
 *   await ScreenOffPlayback.resume();
 *   await ScreenOffPlayback.seek({ positionMs });
 *   await ScreenOffPlayback.setMetadata({ title, artist });
 *   await ScreenOffPlayback.stop();
 *   await ScreenOffPlayback.isSupported();
 */
@CapacitorPlugin(name = "ScreenOffPlayback")
public class ScreenOffPlaybackPlugin extends Plugin {
    private static final String TAG = "ScreenOffPlaybackPlugin";
    /**
     * Both the constructor and load assign it, so the most recently created plugin receives
     * events; sendEvent drops events while it is null.
     */
    private static ScreenOffPlaybackPlugin instance;

    public ScreenOffPlaybackPlugin() {
        instance = this;
    }

    @Override
    public void load() {
        instance = this;
    }

    /**
     * Prefers the activity and falls back to the plugin context; it may still return null, which
     * start rejects and the other methods quietly skip.
     */
    private Context getCtx() {
        if (getActivity() != null) return getActivity();
        return getContext();
    }

    @PluginMethod
    public void start(PluginCall call) {
        Context ctx = getCtx();
        if (ctx == null) { call.reject("context 为空"); return; }

        // prepareOnly is passed on to the service and also forces a foreground start in
        // startServiceIntent.
        boolean prepareOnly = call.getBoolean("prepareOnly", false);

        // 列表模式：传递 JSON 字符串给 Service
        JSArray playlist = call.getArray("playlist");
        // A playlist takes priority, so uri, positionMs, title and artist are ignored whenever it
        // is present; the array travels to the service as a JSON string extra.
        if (playlist != null) {
            String playlistJson = playlist.toString();
            Integer startIndex = call.getInt("startIndex");
            Integer mode = call.getInt("mode");
            Log.i(TAG, "start playlist size=" + playlist.length() + " startIndex=" + startIndex + " mode=" + mode + " prepareOnly=" + prepareOnly);
            Intent intent = new Intent(ctx, ScreenOffAudioService.class);
            intent.setAction(ScreenOffAudioService.ACTION_START);
            intent.putExtra(ScreenOffAudioService.EXTRA_PLAYLIST, playlistJson);
            // Missing fields get defaults: for {playlist:[…]} alone the service receives
            // startIndex 0, MODE_NORMAL and repeatPerClip 1.
            intent.putExtra(ScreenOffAudioService.EXTRA_START_INDEX, startIndex != null ? startIndex : 0);
            intent.putExtra(ScreenOffAudioService.EXTRA_MODE, mode != null ? mode : ScreenOffAudioService.MODE_NORMAL);
            Integer repeatPerClip = call.getInt("repeatPerClip");
            intent.putExtra(ScreenOffAudioService.EXTRA_REPEAT_PER_CLIP, repeatPerClip != null ? repeatPerClip : 1);
            intent.putExtra(ScreenOffAudioService.EXTRA_PREPARE_ONLY, prepareOnly);
            startServiceIntent(ctx, intent, prepareOnly);
            call.resolve();
            return;
        }

        // 单片段模式
        String uri = call.getString("uri");
        Double positionMs = call.getDouble("positionMs");
        String title = call.getString("title");
        String artist = call.getString("artist");
        // JavaScript numbers arrive as doubles and longValue truncates, so 1500.9 becomes 1500; a
        // missing value starts at 0.
        long pos = positionMs != null ? positionMs.longValue() : 0L;

        // The uri check runs only here, so the playlist branch never needs a uri.
        if (uri == null || uri.isEmpty()) { call.reject("uri 为空"); return; }

        Log.i(TAG, "start uri=" + uri + " pos=" + pos + " title=" + title + " prepareOnly=" + prepareOnly);

        Intent intent = new Intent(ctx, ScreenOffAudioService.class);
        intent.setAction(ScreenOffAudioService.ACTION_START);
        intent.putExtra(ScreenOffAudioService.EXTRA_URI, uri);
        intent.putExtra(ScreenOffAudioService.EXTRA_POS, pos);
        intent.putExtra(ScreenOffAudioService.EXTRA_TITLE, title);
        intent.putExtra(ScreenOffAudioService.EXTRA_ARTIST, artist);
        intent.putExtra(ScreenOffAudioService.EXTRA_PREPARE_ONLY, prepareOnly);
        startServiceIntent(ctx, intent, prepareOnly);
        call.resolve();
    }

    @PluginMethod
    public void pause(PluginCall call) {
        // With no running service the call resolves as a no-op rather than starting the service;
        // resume, seek, setMetadata and stop follow the same rule.
        if (ScreenOffAudioService.getInstance() == null) { call.resolve(); return; }
        Context ctx = getCtx();
        if (ctx != null) {
            Intent i = new Intent(ctx, ScreenOffAudioService.class);
            i.setAction(ScreenOffAudioService.ACTION_PAUSE);
            ctx.startService(i);
        }
        call.resolve();
    }

    @PluginMethod
    public void resume(PluginCall call) {
        if (ScreenOffAudioService.getInstance() == null) { call.resolve(); return; }
        Context ctx = getCtx();
        if (ctx != null) {
            Intent i = new Intent(ctx, ScreenOffAudioService.class);
            i.setAction(ScreenOffAudioService.ACTION_RESUME);
            ctx.startService(i);
        }
        call.resolve();
    }

    @PluginMethod
    public void seek(PluginCall call) {
        Double positionMs = call.getDouble("positionMs");
        // A missing position resolves without sending anything, even when the service is running.
        if (positionMs == null) { call.resolve(); return; }
        if (ScreenOffAudioService.getInstance() == null) { call.resolve(); return; }
        Context ctx = getCtx();
        if (ctx != null) {
            Intent i = new Intent(ctx, ScreenOffAudioService.class);
            i.setAction(ScreenOffAudioService.ACTION_SEEK);
            i.putExtra(ScreenOffAudioService.EXTRA_POS, positionMs.longValue());
            ctx.startService(i);
        }
        call.resolve();
    }

    @PluginMethod
    public void setMetadata(PluginCall call) {
        String title = call.getString("title");
        String artist = call.getString("artist");
        // Title and artist may be null and are still put as extras.
        if (ScreenOffAudioService.getInstance() == null) { call.resolve(); return; }
        Context ctx = getCtx();
        if (ctx != null) {
            Intent i = new Intent(ctx, ScreenOffAudioService.class);
            i.setAction(ScreenOffAudioService.ACTION_META);
            i.putExtra(ScreenOffAudioService.EXTRA_TITLE, title);
            i.putExtra(ScreenOffAudioService.EXTRA_ARTIST, artist);
            ctx.startService(i);
        }
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        if (ScreenOffAudioService.getInstance() == null) { call.resolve(); return; }
        Context ctx = getCtx();
        if (ctx != null) {
            Intent i = new Intent(ctx, ScreenOffAudioService.class);
            i.setAction(ScreenOffAudioService.ACTION_STOP);
            ctx.startService(i);
        }
        call.resolve();
    }

    @PluginMethod
    public void isSupported(PluginCall call) {
        // Reports true on every device and API level; nothing is checked.
        JSObject ret = new JSObject();
        ret.put("supported", true);
        call.resolve(ret);
    }

    /**
     * 由 Service 调用：把事件传递给前端
     */
    public static void sendEvent(String eventName, JSObject data) {
        // Events raised before any plugin instance exists are lost, and any exception from
        // notifyListeners is logged rather than passed back to the service.
        if (instance == null) return;
        try {
            JSObject payload = data != null ? data : new JSObject();
            instance.notifyListeners(eventName, payload);
        } catch (Exception e) {
            Log.e(TAG, "sendEvent 失败: " + e.getMessage());
        }
    }

    /**
     * On API 26+ a prepareOnly start, or any start while no service instance exists, uses
     * startForegroundService, which on Android obliges the service to call startForeground soon
     * after. A running service gets a plain startService, and below API 26 every path uses
     * startService.
     */
    private void startServiceIntent(Context ctx, Intent intent, boolean prepareOnly) {
        if (prepareOnly) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
            return;
        }

        if (ScreenOffAudioService.getInstance() != null) {
            ctx.startService(intent);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(intent);
        } else {
            ctx.startService(intent);
        }
    }
}
