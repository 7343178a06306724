/*
 * Records one microphone clip at a time into an .m4a file in the app cache, named after a
 * caller-supplied recKey. The fields recorder, currentFile and startMs are shared by start and
 * stop. start sets them and clears recorder and currentFile again if setup fails; stop clears
 * recorder, so calls must alternate start, then stop. getPath and remove work only from recKey and
 * the same sanitized file name, whether or not a recording is running. requestPermission resolves
 * at once if the microphone is already granted, and otherwise after the system prompt through
 * onMicPermissionResult.
 */
package com.rensator.app;

import android.media.MediaRecorder;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;

/**
 * 逐句录音插件。
 * - 单 MediaRecorder 实例，start 打开麦克风，stop 关闭。
 * - 录音文件落盘到 getCacheDir()/recordings/{recKey}.m4a（AAC in MP4 container）。
 *
 * API：
 * - requestPermission() -> { granted: bool }
 * - start({ recKey }) -> { started: true }
 * - stop() -> { path, uri, durationMs, exists }
 * - getPath({ recKey }) -> { path, uri, exists }
 * - remove({ recKey }) -> { removed: bool }
 */
@CapacitorPlugin(
	name = "Recorder",
	permissions = {
		@Permission(alias = "microphone", strings = { "android.permission.RECORD_AUDIO" })
	}
)
public class RecorderPlugin extends Plugin {
	private static final String TAG = "RecorderPlugin";
	private static final String ALIAS_MIC = "microphone";

	// Non-null exactly while a recording runs; start and stop use it as the busy flag.
	private MediaRecorder recorder;
	private File currentFile;
	// Wall-clock start time. stop reports the time elapsed since then, so a start at 1000 and a
	// stop at 4500 give durationMs 3500.
	private long startMs;

	@PluginMethod
	public void requestPermission(PluginCall call) {
		if (getPermissionState(ALIAS_MIC) == PermissionState.GRANTED) {
			JSObject ret = new JSObject();
			ret.put("granted", true);
			call.resolve(ret);
			return;
		}
		// Capacitor passes the call to the named callback after the user answers the prompt.
		requestPermissionForAlias(ALIAS_MIC, call, "onMicPermissionResult");
	}

	@PermissionCallback
	private void onMicPermissionResult(PluginCall call) {
		JSObject ret = new JSObject();
		// Reports the state after the prompt. A denial still resolves, with granted false, instead
		// of rejecting.
		ret.put("granted", getPermissionState(ALIAS_MIC) == PermissionState.GRANTED);
		call.resolve(ret);
	}

	@PluginMethod
	public void start(PluginCall call) {
		if (getPermissionState(ALIAS_MIC) != PermissionState.GRANTED) {
			call.reject("麦克风权限未授予");
			return;
		}
		if (recorder != null) {
			call.reject("已在录音中");
			return;
		}
		String recKey = call.getString("recKey");
		if (recKey == null || recKey.isEmpty()) {
			call.reject("缺少 recKey");
			return;
		}
		MediaRecorder r = null;
		try {
			File dir = new File(getContext().getCacheDir(), "recordings");
			if (!dir.exists()) dir.mkdirs();
			// Uses the same sanitize as resolveFile, so getPath and remove with the same recKey
			// find this file. Any earlier file for that key is deleted first, so recording again
			// overwrites it.
			currentFile = new File(dir, sanitize(recKey) + ".m4a");
			if (currentFile.exists()) currentFile.delete();

			// MediaRecorder needs this order: source, format, encoder and its settings, output
			// file, then prepare and start. Calls out of this order throw IllegalStateException.
			r = new MediaRecorder();
			r.setAudioSource(MediaRecorder.AudioSource.MIC);
			r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			r.setAudioSamplingRate(44100);
			r.setAudioEncodingBitRate(128000);
			r.setOutputFile(currentFile.getAbsolutePath());
			r.prepare();
			r.start();
			// Assigned only after start succeeds, so a failed setup leaves the plugin idle for the
			// next start.
			recorder = r;
			startMs = System.currentTimeMillis();

			JSObject ret = new JSObject();
			ret.put("started", true);
			call.resolve(ret);
		} catch (Exception e) {
			Log.e(TAG, "start failed", e);
			// Releases the partly configured recorder so the microphone is freed.
			if (r != null) r.release();
			recorder = null;
			currentFile = null;
			call.reject("录音启动失败: " + e.getMessage());
		}
	}

	@PluginMethod
	public void stop(PluginCall call) {
		if (recorder == null) {
			call.reject("当前未在录音");
			return;
		}
		try {
			// MediaRecorder.stop throws when no valid audio was captured, for example when stop
			// comes right after start.
			recorder.stop();
		} catch (Exception e) {
			// stop 失败时录音文件不可用：删除它（exists 为 false），仍然释放录音器
			Log.w(TAG, "stop ignore", e);
			if (currentFile != null) currentFile.delete();
		} finally {
			try { recorder.release(); } catch (Exception ignored) {}
			// Cleared in every case, so a new start is allowed even after a failed stop.
			recorder = null;
		}
		long durationMs = System.currentTimeMillis() - startMs;
		JSObject ret = new JSObject();
		ret.put("path", currentFile != null ? currentFile.getAbsolutePath() : "");
		ret.put("uri", currentFile != null ? ("file://" + currentFile.getAbsolutePath()) : "");
		ret.put("durationMs", durationMs);
		// False when stop failed and the file was deleted.
		ret.put("exists", currentFile != null && currentFile.exists());
		call.resolve(ret);
	}

	@PluginMethod
	public void getPath(PluginCall call) {
		String recKey = call.getString("recKey");
		File file = resolveFile(recKey);
		JSObject ret = new JSObject();
		if (file != null && file.exists()) {
			ret.put("path", file.getAbsolutePath());
			ret.put("uri", "file://" + file.getAbsolutePath());
			ret.put("exists", true);
		} else {
			ret.put("exists", false);
		}
		call.resolve(ret);
	}

	@PluginMethod
	public void remove(PluginCall call) {
		String recKey = call.getString("recKey");
		File file = resolveFile(recKey);
		boolean removed = false;
		if (file != null && file.exists()) {
			removed = file.delete();
		}
		JSObject ret = new JSObject();
		ret.put("removed", removed);
		call.resolve(ret);
	}

	private File resolveFile(String recKey) {
		// A null or empty key gives null, which getPath reports as exists false and remove as
		// removed false.
		if (recKey == null || recKey.isEmpty()) return null;
		File dir = new File(getContext().getCacheDir(), "recordings");
		return new File(dir, sanitize(recKey) + ".m4a");
	}

	private static String sanitize(String s) {
		// 防止把 recKey 拼到文件名时出现非法字符
		if (s == null) return "rec";
		// Every character other than a letter, a digit, '.', '_' or '-' becomes '_'. For example,
		// "lesson 1/2" becomes "lesson_1_2".
		return s.replaceAll("[^a-zA-Z0-9._-]", "_");
	}
}
