// Stand-in for the ad SDK's config: the ad network is not rebuilt here; it only carries the media.
package com.tapsdk.tapad.group;

import android.util.Log;

public class DirichletAdConfig {
    long mediaId;
    String mediaName;

    public static class Builder {
        private final DirichletAdConfig config = new DirichletAdConfig();

        public Builder withMediaId(long mediaId) {
            config.mediaId = mediaId;
            return this;
        }

        public Builder withMediaName(String mediaName) {
            config.mediaName = mediaName;
            return this;
        }

        public Builder withMediaKey(String mediaKey) {
            Log.i("DirichletAdConfig", "withMediaKey");
            return this;
        }

        public Builder enableDebug(boolean debug) {
            Log.i("DirichletAdConfig", "enableDebug " + debug);
            return this;
        }

        public Builder withCustomController(DirichletAdCustomController controller) {
            Log.i("DirichletAdConfig", "withCustomController");
            return this;
        }

        public DirichletAdConfig build() {
            return config;
        }
    }
}
