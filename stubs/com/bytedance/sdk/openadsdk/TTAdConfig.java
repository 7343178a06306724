// Stand-in for the Pangle ad SDK (an ad service, not rebuilt): see README.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig;

/** The app's SDK settings; the stand-in keeps only the app id. */
public class TTAdConfig {
    final String appId;

    private TTAdConfig(String appId) {
        this.appId = appId;
    }

    public static class Builder {
        private String appId;

        public Builder appId(String appId) { this.appId = appId; return this; }
        public Builder appName(String appName) { return this; }
        public Builder debug(boolean debug) { return this; }
        public Builder supportMultiProcess(boolean support) { return this; }
        public Builder allowShowNotify(boolean allow) { return this; }
        public Builder useMediation(boolean use) { return this; }
        public Builder customController(TTCustomController controller) { return this; }
        public Builder setMediationConfig(MediationConfig config) { return this; }
        public TTAdConfig build() { return new TTAdConfig(appId); }
    }
}
