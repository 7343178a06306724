/*
 * Bridges a Capacitor web layer to a native ad SDK: it initialises the SDK, preloads and shows
 * rewarded videos, and shows a full-screen splash ad. initSdkStatic must run first. When the SDK's
 * start callback succeeds it schedules preloadAd, which fills one static cached ad; showRewardAd
 * uses that ad if present and otherwise loads one through loadAndShow. Each JS call is answered at
 * most once through resolveWith or resolveSplash, whose flags let load callbacks, timeouts and
 * close events race without resolving twice. Ad loading and view work are posted to the main
 * looper or the UI thread.
 */
package com.rensator.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "PangleAds")
public class PangleAdsPlugin extends Plugin {
  private static final String TAG = "PangleAds";
  private static final String APP_ID = "YOUR_PANGLE_APP_ID";
  private static final String SPLASH_CODE_ID = "YOUR_SPLASH_CODE_ID";
  private static final String REWARD_CODE_ID = "YOUR_REWARD_CODE_ID";

  /**
   * The single preloaded reward ad shared by every plugin instance. Load listeners set it;
   * showRewardAd takes and clears it on the UI thread, so each cached ad is shown at most once. It
   * is volatile so a listener's write is visible to that read.
   */
  private static volatile TTRewardVideoAd mCachedAd = null;
  /**
   * Blocks a second preload while one is in flight; both load callbacks and the error callback
   * clear it.
   */
  private static boolean mPreloading = false;
  /**
   * Counts consecutive preload failures for the log line and is reset to 0 by either success
   * callback.
   */
  private static int mPreloadRetry = 0;
  private static final int MAX_PRELOAD_RETRY = 2;

  /**
   * Returns without doing anything unless the SDK is ready, no preload is running, no ad is cached
   * and initSdkStatic has stored a context, so calls made before init or repeated calls are
   * no-ops. On error it posts another attempt 20 s later, and that attempt rechecks the same
   * guards.
   */
  private static void preloadAd() {
    if (!TTAdSdk.isSdkReady() || mPreloading || mCachedAd != null || mAppCtx == null) return;
    mPreloading = true;
    final Context ctx = mAppCtx;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override public void run() {
        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(ctx);
        AdSlot slot = new AdSlot.Builder()
          .setCodeId(REWARD_CODE_ID)
          .setSupportDeepLink(true)
          .setRewardAmount(1)
          .setRewardName("学习时长")
          .setUserID("user_" + System.currentTimeMillis())
          .setOrientation(1)
          .build();
        adNative.loadRewardVideoAd(slot, new TTAdNative.RewardVideoAdListener() {
          @Override public void onError(int code, String msg) {
            mPreloading = false;
            mPreloadRetry++;
            Log.e(TAG, "preload reward error code=" + code + " msg=" + msg + " retry=" + mPreloadRetry);
            // 20 秒后重试预加载
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
              @Override public void run() {
                preloadAd();
              }
            }, 20000);
          }
          @Override public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
            mPreloading = false; mPreloadRetry = 0; mCachedAd = ad;
            Log.i(TAG, "preload reward cached (onRewardVideoAdLoad)");
          }
          // The variant without an ad argument is ignored; only the variants that hand over an ad
          // fill the cache.
          @Override public void onRewardVideoCached() { }
          @Override public void onRewardVideoCached(TTRewardVideoAd ad) {
            mPreloading = false; mPreloadRetry = 0; mCachedAd = ad;
            Log.i(TAG, "preload reward cached (onRewardVideoCached)");
          }
        });
      }
    });
  }

  // ---- internal state ----
  private TTAdNative mAdNative;
  /**
   * Set once the current showRewardAd call has been answered, so later events from the same ad,
   * such as a close after a video error, are dropped. showRewardAd and loadAndShow reset it at the
   * start.
   */
  private boolean resolved = false;
  /**
   * Plays the same role for showSplashAd, and is checked and set in resolveSplash.
   */
  private boolean splashResolved = false;

  // ---- static init ----
  private static boolean sdkInited = false;
  /**
   * Stored only after init has been invoked; preloadAd refuses to run while it is null.
   */
  private static Context mAppCtx = null;
  /**
   * Returns early for a null activity or once sdkInited is set. It turns off location and
   * phone-state access, applies the asset mediation config when that parses, then calls init and
   * start. sdkInited is set after start is invoked and before its callback reports, so later calls
   * return early whatever start reports.
   */
  public static void initSdkStatic(final Activity activity) {
    try {
      if (activity == null) return;
      if (sdkInited) return;
      TTAdConfig.Builder b = new TTAdConfig.Builder()
        .appId(APP_ID)
        .appName("学英语100LS播放器")
        .debug(false)          // 关闭 debug 日志
        .supportMultiProcess(false)
        .allowShowNotify(true)
        .useMediation(true)
        .customController(new TTCustomController() {
          @Override public boolean isCanUseLocation() { return false; }
          @Override public boolean isCanUsePhoneState() { return false; }
        });
      // 读取 assets 中的本地 gromore_config.json 作为聚合配置
      JSONObject localConf = loadLocalMediationConfig(activity.getApplicationContext());
      // With no parsable asset config, the SDK is initialised without a custom local mediation
      // config.
      if (localConf != null) {
        b.setMediationConfig(new MediationConfig.Builder()
          .setCustomLocalConfig(localConf)
          .build());
        Log.i(TAG, "local gromore_config applied");
      } else {
        Log.w(TAG, "local gromore_config NOT applied (assets/gromore_config.json missing)");
      }
      TTAdSdk.init(activity.getApplicationContext(), b.build());
      TTAdSdk.start(new TTAdSdk.Callback() {
        @Override public void success() {
          Log.i(TAG, "TTAdSdk start success, isSdkReady=" + TTAdSdk.isSdkReady());
          // 启动成功 3 秒后预加载激励视频
          new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
              preloadAd();
            }
          }, 3000);
        }
        @Override public void fail(int code, String msg) {
          Log.e(TAG, "TTAdSdk start failed code=" + code + " msg=" + msg);
        }
      });
      sdkInited = true;
      mAppCtx = activity.getApplicationContext();
      Log.i(TAG, "TTAdSdk init+start invoked, appId=" + APP_ID);
    } catch (Exception e) {
      Log.e(TAG, "TTAdSdk init failed", e);
    }
  }

  // 从 assets 读取本地 gromore_config.json
  private static JSONObject loadLocalMediationConfig(Context ctx) {
    InputStream is = null; BufferedReader br = null;
    try {
      is = ctx.getApplicationContext().getAssets().open("gromore_config.json");
      br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
      StringBuilder sb = new StringBuilder(); String line;
      while ((line = br.readLine()) != null) sb.append(line);
      return new JSONObject(sb.toString());
    } catch (IOException | JSONException e) {
      Log.w(TAG, "loadLocalMediationConfig failed: " + e.getMessage());
      return null;
    } finally {
      try { if (br != null) br.close(); } catch (IOException ignore) {}
      try { if (is != null) is.close(); } catch (IOException ignore) {}
    }
  }

  /**
   * Resolves {inited: sdkInited}. This shows whether init and start were invoked without an
   * exception, not whether start later succeeded. With no activity it reports the existing state.
   */
  @PluginMethod
  public void initSdk(PluginCall call) {
    Activity act = getActivity();
    if (act != null) initSdkStatic(act);
    JSObject res = new JSObject();
    res.put("inited", sdkInited);
    call.resolve(res);
  }

  /**
   * Always resolves {triggered: true}, even when preloadAd's guards stop a load from starting.
   */
  @PluginMethod
  public void preload(PluginCall call) {
    preloadAd();
    JSObject res = new JSObject();
    res.put("triggered", true);
    call.resolve(res);
  }

  /**
   * Resolves {shown, reason}. A missing activity or an SDK that isn't ready gives shown false at
   * once. Otherwise, on the UI thread, it uses the cached ad and clears the field before showing
   * it, or it loads an ad on demand.
   */
  @PluginMethod
  public void showRewardAd(PluginCall call) {
    // Cleared so this call can be answered even though an earlier call already set the flag.
    resolved = false;
    final Activity act = getActivity();
    if (act == null) {
      resolveWith(call, false, "no_activity");
      return;
    }
    if (!TTAdSdk.isSdkReady()) {
      Log.w(TAG, "showRewardAd: sdk not ready, fail-open (skip ad)");
      resolveWith(call, false, "sdk_not_ready");
      return;
    }
    act.runOnUiThread(new Runnable() {
      @Override public void run() {
        if (mCachedAd != null) {
          TTRewardVideoAd ad = mCachedAd;
          mCachedAd = null;
          Log.i(TAG, "show preloaded cached ad");
          showAd(ad, act, call);
        } else {
          Log.i(TAG, "no preloaded cache, load on demand");
          loadAndShow(call, act);
        }
      }
    });
  }

  /**
   * Runs the action at once if the SDK is ready. Otherwise it starts init if needed and polls
   * every 100 ms. The counter goes from 0 to 59 while it reposts; the 61st check, about 6.1 s in,
   * runs the action even if the SDK is still not ready, so the action must check readiness itself,
   * as doShowSplash does.
   */
  private static void ensureSdkReadyThen(final Activity activity, final Runnable action) {
    if (TTAdSdk.isSdkReady()) { action.run(); return; }
    if (!sdkInited && activity != null) initSdkStatic(activity);
    // A one-element array gives the anonymous Runnable a counter it can change.
    final int[] tries = {0};
    final Handler h = new Handler(Looper.getMainLooper());
    final Runnable self = new Runnable() { @Override public void run() {
      if (TTAdSdk.isSdkReady()) { action.run(); return; }
      if (tries[0]++ < 60) { h.postDelayed(this, 100); }
      else action.run();  // fail-open even after 6s
    }};
    h.postDelayed(self, 100);
  }

  /**
   * Resolves {shown, reason}. The reason is closed, no_activity, sdk_not_ready, load_timeout,
   * null_ad, load_fail or render_fail, and only closed comes with shown true.
   */
  @PluginMethod
  public void showSplashAd(PluginCall call) {
    splashResolved = false;
    final Activity act = getActivity();
    if (act == null) {
      resolveSplash(call, false, "no_activity");
      return;
    }
    act.runOnUiThread(new Runnable() {
      @Override public void run() {
        ensureSdkReadyThen(act, new Runnable() { @Override public void run() {
          doShowSplash(act, call);
        }});
      }
    });
  }

  /**
   * Adds a full-screen container over the activity content before checking readiness, and every
   * exit path removes it. A 5 s timer resolves load_timeout. A load success, a load failure or a
   * render failure cancels the timer, and the ad then stays up until its close callback.
   */
  private void doShowSplash(final Activity activity, final PluginCall call) {

    final ViewGroup content = activity.findViewById(android.R.id.content);
    final FrameLayout container = new FrameLayout(activity);
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    container.setLayoutParams(lp);
    container.setBackgroundColor(0xFF0F1B2D);
    content.addView(container);

    if (!TTAdSdk.isSdkReady()) {
      Log.w(TAG, "doShowSplash: sdk still not ready, skip");
      removeSplashView(container, content);
      resolveSplash(call, false, "sdk_not_ready");
      return;
    }

    TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(activity.getApplicationContext());
    AdSlot slot = new AdSlot.Builder()
      .setCodeId(SPLASH_CODE_ID)
      .setImageAcceptedSize(1080, 1920)
      .setSupportDeepLink(true)
      .build();
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final Runnable timeout = new Runnable() {
      @Override public void run() {
        Log.w(TAG, "splash load timeout (5s)");
        removeSplashView(container, content);
        resolveSplash(call, false, "load_timeout");
      }
    };
    mainHandler.postDelayed(timeout, 5000);
    adNative.loadSplashAd(slot, new TTAdNative.CSJSplashAdListener() {
      @Override public void onSplashLoadSuccess(CSJSplashAd ad) {
        mainHandler.removeCallbacks(timeout);
        if (ad == null) {
          removeSplashView(container, content);
          resolveSplash(call, false, "null_ad");
          return;
        }
        ad.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
          @Override public void onSplashAdShow(CSJSplashAd ad2) { Log.i(TAG, "splash onSplashAdShow"); }
          @Override public void onSplashAdClick(CSJSplashAd ad2) { Log.i(TAG, "splash onSplashAdClick"); }
          // Closing the ad is the only path that resolves the splash call with shown true.
          @Override public void onSplashAdClose(CSJSplashAd ad2, int type) {
            Log.i(TAG, "splash onSplashAdClose type=" + type);
            removeSplashView(container, content);
            resolveSplash(call, true, "closed");
          }
        });
        ad.showSplashView(container);
        Log.i(TAG, "splash showSplashView called");
      }
      @Override public void onSplashLoadFail(CSJAdError err) {
        mainHandler.removeCallbacks(timeout);
        Log.e(TAG, "splash onSplashLoadFail: " + err);
        removeSplashView(container, content);
        resolveSplash(call, false, "load_fail");
      }
      @Override public void onSplashRenderSuccess(CSJSplashAd ad) {
        Log.i(TAG, "splash onSplashRenderSuccess");
      }
      @Override public void onSplashRenderFail(CSJSplashAd ad, CSJAdError err) {
        mainHandler.removeCallbacks(timeout);
        Log.e(TAG, "splash onSplashRenderFail: " + err);
        removeSplashView(container, content);
        resolveSplash(call, false, "render_fail");
      }
    }, 1);
  }

  /**
   * Checks the parent, so removing the container a second time, for example after a timeout and
   * then a late failure, does nothing.
   */
  private void removeSplashView(ViewGroup container, ViewGroup content) {
    if (container != null && container.getParent() != null) content.removeView(container);
  }

  /**
   * The first outcome wins. For example, a load failure that arrives after load_timeout was
   * resolved is ignored here, although its view removal still runs.
   */
  private void resolveSplash(PluginCall call, boolean shown, String reason) {
    if (splashResolved) return;
    splashResolved = true;
    JSObject result = new JSObject();
    result.put("shown", shown);
    result.put("reason", reason);
    call.resolve(result);
  }

  /**
   * Loads a fresh reward ad with the same slot settings as preloadAd and shows it on the first
   * load callback. After 5 s the timer resolves load_timeout, and an ad that loads after that is
   * not shown because resolved is then true. A load error resolves false with the SDK's message as
   * the reason.
   */
  private void loadAndShow(final PluginCall call, final Activity act) {
    resolved = false;
    Context appCtx = act.getApplicationContext();
    mAdNative = TTAdSdk.getAdManager().createAdNative(appCtx);
    AdSlot slot = new AdSlot.Builder()
      .setCodeId(REWARD_CODE_ID)
      .setSupportDeepLink(true)
      .setRewardAmount(1)
      .setRewardName("学习时长")
      .setUserID("user_" + System.currentTimeMillis())
      .setOrientation(1)
      .build();
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final Runnable timeout = new Runnable() {
      @Override public void run() {
        resolveWith(call, false, "load_timeout");
      }
    };
    mainHandler.postDelayed(timeout, 5000);
    // A shared flag so that, of the loaded and cached callbacks for the same ad, only one shows
    // it.
    final boolean[] shown = {false};
    mAdNative.loadRewardVideoAd(slot, new TTAdNative.RewardVideoAdListener() {
      @Override public void onError(int code, String msg) {
        mainHandler.removeCallbacks(timeout);
        Log.e(TAG, "reward load error code=" + code + " msg=" + msg);
        resolveWith(call, false, msg);
      }
      @Override public void onRewardVideoCached() {
      }
      // The SDK may report one ad as both loaded and cached: only the first callback shows it,
      // and none does once the call has been answered, e.g. by the timeout.
      @Override public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
        mainHandler.removeCallbacks(timeout);
        if (resolved || shown[0]) return;
        shown[0] = true;
        showAd(ad, act, call);
      }
      @Override public void onRewardVideoCached(TTRewardVideoAd ad) {
        onRewardVideoAdLoad(ad);
      }
    });
  }

  /**
   * Installs the listener before showing the ad. On close it calls preloadAd before resolving, to
   * refill the cache that showRewardAd emptied. A video error still resolves shown true. The
   * reward callbacks do not affect the result, so the reason says how the ad ended, not whether a
   * reward was granted. If showing throws, the call resolves shown false.
   */
  private void showAd(TTRewardVideoAd ad, Activity activity, final PluginCall call) {
    ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
      @Override public void onAdShow() { Log.d(TAG, "reward onAdShow"); }
      @Override public void onAdVideoBarClick() { Log.d(TAG, "reward onAdVideoBarClick"); }
      @Override public void onAdClose() { preloadAd(); resolveWith(call, true, "closed"); }
      @Override public void onVideoComplete() { Log.d(TAG, "reward onVideoComplete"); }
      @Override public void onVideoError() { Log.e(TAG, "reward onVideoError"); resolveWith(call, true, "video_error"); }
      @Override public void onRewardVerify(boolean ok, int amount, String name, int code, String msg) { }
      @Override public void onRewardArrived(boolean valid, int type, Bundle bundle) { Log.d(TAG, "reward onRewardArrived valid=" + valid); }
      @Override public void onSkippedVideo() { Log.d(TAG, "reward onSkippedVideo"); }
    });
    try {
      ad.showRewardVideoAd(activity);
    } catch (Exception e) {
      Log.e(TAG, "showRewardVideoAd failed", e);
      resolveWith(call, false, "show_exception");
    }
  }

  /**
   * The first result wins, and later calls with the same flag set are ignored.
   */
  private void resolveWith(PluginCall call, boolean shown, String reason) {
    if (resolved) return;
    resolved = true;
    JSObject result = new JSObject();
    result.put("shown", shown);
    result.put("reason", reason);
    call.resolve(result);
  }
}
