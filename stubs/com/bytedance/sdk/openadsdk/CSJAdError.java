// Stand-in for the Pangle ad SDK (an ad service, not rebuilt): see README.
package com.bytedance.sdk.openadsdk;

/** A failed splash load or render; the stand-in's loads never fail. */
public class CSJAdError {
}
