// Stand-in for the Pangle ad SDK (an ad service, not rebuilt): see README.
package com.bytedance.sdk.openadsdk;

/** What an ad load asks for; the stand-in keeps the reward that a shown reward ad gives. */
public class AdSlot {
    final int rewardAmount;
    final String rewardName;

    private AdSlot(Builder b) {
        rewardAmount = b.rewardAmount;
        rewardName = b.rewardName;
    }

    public static class Builder {
        private int rewardAmount;
        private String rewardName;

        public Builder setCodeId(String codeId) { return this; }
        public Builder setRewardAmount(int amount) { this.rewardAmount = amount; return this; }
        public Builder setRewardName(String name) { this.rewardName = name; return this; }
        public Builder setSupportDeepLink(boolean support) { return this; }
        public Builder setUserID(String userId) { return this; }
        public Builder setOrientation(int orientation) { return this; }
        public Builder setImageAcceptedSize(int width, int height) { return this; }
        public AdSlot build() { return new AdSlot(this); }
    }
}
