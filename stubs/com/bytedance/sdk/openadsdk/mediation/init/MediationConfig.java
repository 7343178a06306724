// Stand-in for the Pangle ad SDK (an ad service, not rebuilt): see README.
package com.bytedance.sdk.openadsdk.mediation.init;

import org.json.JSONObject;

/** The mediation settings; the stand-in mediates nothing. */
public class MediationConfig {

    public static class Builder {
        public Builder setCustomLocalConfig(JSONObject config) { return this; }
        public MediationConfig build() { return new MediationConfig(); }
    }
}
