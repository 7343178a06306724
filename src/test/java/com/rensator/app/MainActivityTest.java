/*
 * Checks what MainActivity sets up when AppRun starts it: the plugins on the bridge, the WebView's
 * cache and storage settings, portrait orientation and the script it runs on pause. It then
 * exercises the orientation lock, the version query and the store link through their plugins.
 */
package com.rensator.app;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersThePluginsSetsUpTheWebViewAndHandsOffOnPause() throws Exception {
        AppRun app = AppRun.start();
        // All twelve names must resolve on the bridge, and a missing registration fails with that
        // name as the assertion message.
        for (String name : new String[]{"VideoPicker", "OrientationControl", "Translation", "GrammarParser",
                "ScreenOffPlayback", "Recorder", "Backup", "AppInfo", "Payment", "BuiltinAudio", "PangleAds", "AppUpdate"}) {
            assertNotNull(name, app.activity.getBridge().getPlugin(name));
        }
        WebView webView = app.activity.getBridge().getWebView();
        WebSettings settings = webView.getSettings();
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getDatabaseEnabled());
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, app.activity.getRequestedOrientation());

        // Pausing makes the activity evaluate this script in the page. The script calls
        // handoffToNative only while the document is hidden, and only if the page defines that
        // function.
        app.controller.pause();
        assertEquals("if(document.hidden && typeof handoffToNative==='function'){handoffToNative();}",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void landscapeLockSurvivesResumeUntilUnlocked() throws Exception {
        AppRun app = AppRun.start();
        assertFalse(app.call("OrientationControl", "isLocked", "").data.getBoolean("locked"));
        assertTrue(app.call("OrientationControl", "lockLandscape", "").data.getBoolean("locked"));
        // A pause and resume must keep the lock, so the activity still asks for sensor landscape
        // afterwards.
        app.controller.pause().resume();
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.activity.getRequestedOrientation());
        assertTrue(app.call("OrientationControl", "isLocked", "").data.getBoolean("locked"));

        // unlock answers locked false and brings the requested orientation back to portrait.
        assertFalse(app.call("OrientationControl", "unlock", "").data.getBoolean("locked"));
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, app.activity.getRequestedOrientation());
        assertFalse(app.call("OrientationControl", "isLocked", "").data.getBoolean("locked"));
    }

    @Test
    public void getVersionAnswersTheManifestVersion() throws Exception {
        JSONObject version = AppRun.start().call("AppInfo", "getVersion", "").data;
        // The answer carries the manifest's versionName and versionCode, 1.0 and 1 in this build.
        assertEquals("1.0", version.getString("versionName"));
        assertEquals(1, version.getInt("versionCode"));
    }

    @Test
    public void openStoreOpensTheMarketPageOrToastsWithoutAStore() throws Exception {
        AppRun app = AppRun.start();
        // AppRun registers no activity for market links, so the first call finds no store. It
        // answers opened false with reason no_store_app and shows the toast instead.
        JSONObject none = app.call("AppUpdate", "openStore", "").data;
        assertFalse(none.getBoolean("opened"));
        assertEquals("no_store_app", none.getString("reason"));
        assertEquals("未检测到应用商店，请前往应用商店搜索 E100LS 更新", ShadowToast.getTextOfLatestToast());

        // Registers an activity whose filter takes VIEW intents with the market scheme and the
        // default category, so the second call can resolve a store.
        ShadowPackageManager packages = shadowOf(app.activity.getPackageManager());
        ComponentName store = new ComponentName("com.example.store", "com.example.store.Details");
        packages.addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        packages.addIntentFilterForActivity(store, market);
        assertTrue(app.call("AppUpdate", "openStore", "").data.getBoolean("opened"));
        // The started intent is the market details page for the app's own package.
        assertEquals("market://details?id=com.rensator.app", shadowOf(app.activity).getNextStartedActivity().getDataString());
    }
}
