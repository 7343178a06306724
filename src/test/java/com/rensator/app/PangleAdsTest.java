/*
 * Drives the PangleAds plugin through AppRun. Its log lines under the PangleAds tag tell a
 * preloaded reward ad from one loaded on demand. Hierarchy changes on the content view show the
 * splash overlay being added and then removed.
 */
package com.rensator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PangleAdsTest {

    /** How many times the plugin has logged message. */
    private static long logged(String message) {
        // Counts exact matches of the message among this tag's log entries, so 0 means it was
        // never logged.
        return ShadowLog.getLogsForTag("PangleAds").stream().filter(log -> log.msg.equals(message)).count();
    }

    @Test
    public void showsAdsOnceTheSdkIsReady() throws Exception {
        AppRun app = AppRun.start();
        JSONObject early = app.call("PangleAds", "showRewardAd", "").data;
        assertFalse(early.getBoolean("shown"));
        assertEquals("sdk_not_ready", early.getString("reason"));
        assertTrue(app.call("PangleAds", "initSdk", "").data.getBoolean("inited"));

        // Three seconds of device time let the preload after initSdk finish, so the first show
        // below finds a cached ad.
        app.waitMs(3000);
        assertEquals("{\"shown\":true,\"reason\":\"closed\"}", app.call("PangleAds", "showRewardAd", "").data.toString());
        assertTrue(logged("show preloaded cached ad") > 0);
        // The first show used up the cache, so this one loads on demand. onAdShow is logged once
        // per show, two in all.
        assertEquals("{\"shown\":true,\"reason\":\"closed\"}", app.call("PangleAds", "showRewardAd", "").data.toString());
        assertTrue(logged("no preloaded cache, load on demand") > 0);
        assertEquals("an ad loaded and cached shows once", 2, logged("reward onAdShow"));
        assertTrue(app.call("PangleAds", "preload", "").data.getBoolean("triggered"));

        ViewGroup content = app.activity.findViewById(android.R.id.content);
        List<String> overlay = new ArrayList<>();
        // Records every child added to or removed from the content view. The splash call must add
        // its overlay and remove it before it answers.
        content.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override public void onChildViewAdded(View parent, View child) { overlay.add("added"); }
            @Override public void onChildViewRemoved(View parent, View child) { overlay.add("removed"); }
        });
        assertEquals("{\"shown\":true,\"reason\":\"closed\"}", app.call("PangleAds", "showSplashAd", "").data.toString());
        assertEquals(List.of("added", "removed"), overlay);
    }
}
