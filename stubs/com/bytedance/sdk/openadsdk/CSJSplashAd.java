// Stand-in for the Pangle ad SDK (an ad service, not rebuilt): see README.
package com.bytedance.sdk.openadsdk;

import android.view.ViewGroup;

/** A loaded splash ad: shown, it shows and closes at once. */
public class CSJSplashAd {

    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);
        void onSplashAdClick(CSJSplashAd ad);
        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    /** closeType of a splash that ran to its end. */
    public static final int CLOSE_TYPE_COUNT_DOWN_OVER = 2;

    private SplashAdListener listener;

    public void setSplashAdListener(SplashAdListener listener) {
        this.listener = listener;
    }

    public void showSplashView(ViewGroup container) {
        listener.onSplashAdShow(this);
        listener.onSplashAdClose(this, CLOSE_TYPE_COUNT_DOWN_OVER);
    }
}
