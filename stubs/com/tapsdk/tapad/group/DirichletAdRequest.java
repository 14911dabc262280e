// Stand-in for the ad SDK's ad request: the ad network is not rebuilt here.
package com.tapsdk.tapad.group;

public class DirichletAdRequest {
    long spaceId;
    String userId;
    String rewardName;
    int rewardAmount;

    public static class Builder {
        private final DirichletAdRequest request = new DirichletAdRequest();

        public Builder withSpaceId(long spaceId) {
            request.spaceId = spaceId;
            return this;
        }

        public Builder withUserId(String userId) {
            request.userId = userId;
            return this;
        }

        public Builder withRewardName(String rewardName) {
            request.rewardName = rewardName;
            return this;
        }

        public Builder withRewardAmount(int rewardAmount) {
            request.rewardAmount = rewardAmount;
            return this;
        }

        public DirichletAdRequest build() {
            return request;
        }
    }
}
