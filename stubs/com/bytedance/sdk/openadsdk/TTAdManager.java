// Stand-in for the Pangle ad SDK (an ad service, not rebuilt): see README.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

/** Makes the loaders of ads. */
public class TTAdManager {
    public TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }
}
