/*
 * Lets the web layer lock the screen to landscape, release it back to portrait, or query the lock.
 * Each change writes MainActivity's static flag and then posts the orientation request to the UI
 * thread, so that MainActivity.onResume applies the same state later.
 */
package com.rensator.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 方向控制插件（横屏锁定/解锁）
 *
 * 使用方式：
 *   OrientationControl.lockLandscape()  → 锁横屏（永不切竖屏）
 *   OrientationControl.unlock()         → 解锁并恢复竖屏
 *   OrientationControl.isLocked()       → 查询当前状态
 */
@CapacitorPlugin(name = "OrientationControl")
public class OrientationPlugin extends Plugin {

    private static final String TAG = "OrientationPlugin";

    @PluginMethod
    public void lockLandscape(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Activity is null");
            return;
        }

        Log.i(TAG, "lockLandscape: 锁定横屏");
        // The flag keeps landscape after the app returns from the background; without it,
        // MainActivity.onResume would replace this request with portrait.
        MainActivity.setLandscapeLocked(true);
        activity.runOnUiThread(() -> {
            // 锁定横屏（正/反横屏随传感器切换）
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        });

        JSObject result = new JSObject();
        result.put("locked", true);
        // Resolves at once, possibly before the posted orientation change has run, so locked
        // reports the requested state rather than a finished rotation.
        call.resolve(result);
    }

    @PluginMethod
    public void unlock(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Activity is null");
            return;
        }

        Log.i(TAG, "unlock: 解锁屏幕方向并恢复竖屏");
        // Clearing the flag lets MainActivity.onResume go back to forcing portrait on every
        // resume.
        MainActivity.setLandscapeLocked(false);
        activity.runOnUiThread(() -> {
            // 恢复 PORTRAIT（仅锁竖屏）
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        });

        JSObject result = new JSObject();
        result.put("locked", false);
        call.resolve(result);
    }

    @PluginMethod
    public void isLocked(PluginCall call) {
        JSObject result = new JSObject();
        // Reads only the static flag, so it needs no activity and reports the lock even when the
        // current orientation differs.
        result.put("locked", MainActivity.isLandscapeLocked());
        call.resolve(result);
    }
}
