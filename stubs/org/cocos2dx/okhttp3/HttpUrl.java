// Stand-in for the Cocos2d-x engine's bundled copy of OkHttp (org.cocos2dx.okhttp3), which no registry
// serves: hands on to com.squareup okhttp3.
package org.cocos2dx.okhttp3;

import android.util.Log;

public final class HttpUrl {
    final okhttp3.HttpUrl url;

    HttpUrl(okhttp3.HttpUrl url) {
        this.url = url;
    }

    public static HttpUrl parse(String url) {
        Log.i("HttpUrl", "parse " + url);
        okhttp3.HttpUrl parsed = okhttp3.HttpUrl.parse(url);
        return parsed == null ? null : new HttpUrl(parsed);
    }

    public String host() {
        return url.host();
    }

    public Builder newBuilder() {
        return new Builder(url.newBuilder());
    }

    /**
     * OkHttp's HttpUrl overrides equals and hashCode to compare the URL text, but this wrapper
     * does not, so two wrappers of the same URL compare unequal.
     */
    @Override
    public String toString() {
        return url.toString();
    }

    public static final class Builder {
        private final okhttp3.HttpUrl.Builder builder;

        Builder(okhttp3.HttpUrl.Builder builder) {
            this.builder = builder;
        }

        public Builder host(String host) {
            Log.i("HttpUrl", "host " + host);
            builder.host(host);
            return this;
        }

        public HttpUrl build() {
            return new HttpUrl(builder.build());
        }
    }
}
