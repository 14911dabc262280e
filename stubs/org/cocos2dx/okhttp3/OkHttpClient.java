// Stand-in for the Cocos2d-x engine's bundled copy of OkHttp (org.cocos2dx.okhttp3), which no registry
// serves: hands on to com.squareup okhttp3.
package org.cocos2dx.okhttp3;

import android.util.Log;

import java.util.concurrent.TimeUnit;

public class OkHttpClient {
    private final okhttp3.OkHttpClient client;

    /**
     * OkHttp's OkHttpClient has a public no-argument constructor, but this one is package-private,
     * so callers get a client only from Builder.build().
     */
    OkHttpClient(okhttp3.OkHttpClient client) {
        this.client = client;
    }

    public Call newCall(Request request) {
        Log.i("OkHttpClient", "newCall " + request.request.url());
        return new Call(client.newCall(request.request));
    }

    public static final class Builder {
        private final okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        public Builder readTimeout(long timeout, TimeUnit unit) {
            builder.readTimeout(timeout, unit);
            return this;
        }

        public Builder writeTimeout(long timeout, TimeUnit unit) {
            builder.writeTimeout(timeout, unit);
            return this;
        }

        public Builder followRedirects(boolean followRedirects) {
            builder.followRedirects(followRedirects);
            return this;
        }

        public Builder followSslRedirects(boolean followProtocolRedirects) {
            builder.followSslRedirects(followProtocolRedirects);
            return this;
        }

        public OkHttpClient build() {
            return new OkHttpClient(builder.build());
        }
    }
}
