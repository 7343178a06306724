/*
 * Hosts the Capacitor WebView, registers the app's native plugins before the bridge exists, and
 * enforces screen orientation across lifecycle changes. A static landscape flag, written through
 * OrientationPlugin, decides on each resume whether to keep the current orientation or force
 * portrait. On create it enables WebView remote debugging only for debuggable builds and turns on
 * caching and storage. On pause it asks the page to hand playback over to native code.
 */
package com.rensator.app;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "MainActivity";
    /**
     * Static so it outlives any single activity instance in the process and can be set by plugins
     * without an activity reference; it starts as false again when the process restarts.
     */
    private static boolean sLandscapeLocked = false;

    public MainActivity() {
        super();
        // ★ 在 bridge 创建前注册自定义插件
        initialPlugins.add(VideoPickerPlugin.class);
        initialPlugins.add(OrientationPlugin.class);
        initialPlugins.add(TranslationPlugin.class);
        initialPlugins.add(GrammarParserPlugin.class);
        initialPlugins.add(ScreenOffPlaybackPlugin.class);
        initialPlugins.add(RecorderPlugin.class);
        initialPlugins.add(BackupPlugin.class);
        initialPlugins.add(AppInfoPlugin.class);
        initialPlugins.add(PaymentPlugin.class);
        // 内置音频播放插件
        initialPlugins.add(BuiltinAudioPlugin.class);
        // Pangle 广告插件
        initialPlugins.add(PangleAdsPlugin.class);
        // 自更新插件
        initialPlugins.add(AppUpdatePlugin.class);
        // This log text is written by hand and has to be edited whenever plugins are added or
        // removed above.
        Log.i(TAG, "已注册 VideoPicker + Orientation + Translation + GrammarParser + ScreenOffPlayback + Recorder + Backup + AppInfo + Payment + BuiltinAudio + PangleAds + AppUpdate 插件");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ★ 仅调试构建（debuggable）允许 Chrome DevTools 远程调试 WebView
        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Called on every create with the computed value, so non-debuggable builds explicitly
        // switch debugging off.
        WebView.setWebContentsDebuggingEnabled(debuggable);
        Log.i(TAG, "Bridge 创建完成，WebView调试" + (debuggable ? "已开启" : "未开启"));

        // ★ 性能优化：开启 WebView 缓存和 DOM 存储
        try {
            // Inside try so that a missing bridge or WebView only logs a warning instead of
            // crashing startup.
            WebSettings settings = getBridge().getWebView().getSettings();
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
        } catch (Exception e) {
            Log.w(TAG, "WebView 性能设置失败: " + e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning early leaves the last requested orientation in place, so a landscape lock
        // survives going to the background and back.
        if (sLandscapeLocked) {
            Log.i(TAG, "onResume: 横屏锁定中，保持横屏方向");
            return; // 用户选择永远横屏，不强制切回竖屏
        }
        // 从横屏其他页面返回时，强制恢复竖屏
        // PORTRAIT 只锁定竖屏，不会因手机侧转而切成横屏
        Log.i(TAG, "onResume: 恢复屏幕方向为竖屏(PORTRAIT)");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void setLandscapeLocked(boolean locked) {
        sLandscapeLocked = locked;
    }

    public static boolean isLandscapeLocked() {
        return sLandscapeLocked;
    }

    @Override
    public void onPause() {
        super.onPause();
        // 应用切到后台时通知 WebView 切换到原生播放
        try {
            WebView wv = getBridge().getWebView();
            // The script checks document.hidden and that handoffToNative exists, so it does
            // nothing while the page is visible or lacks the function; the null callback discards
            // any result.
            wv.evaluateJavascript(
                    "if(document.hidden && typeof handoffToNative==='function'){handoffToNative();}",
                    null
            );
        } catch (Exception e) {
            Log.w(TAG, "onPause handoff eval 失败: " + e.getMessage());
        }
    }
}
