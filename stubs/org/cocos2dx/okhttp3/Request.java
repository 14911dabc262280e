// Stand-in for the Cocos2d-x engine's bundled copy of OkHttp (org.cocos2dx.okhttp3), which no registry
// serves: hands on to com.squareup okhttp3.
package org.cocos2dx.okhttp3;

import android.util.Log;

public final class Request {
    final okhttp3.Request request;

    Request(okhttp3.Request request) {
        this.request = request;
    }

    public static final class Builder {
        private final okhttp3.Request.Builder builder = new okhttp3.Request.Builder();

        public Builder url(String url) {
            Log.i("Request", "url " + url);
            builder.url(url);
            return this;
        }

        public Builder addHeader(String name, String value) {
            builder.addHeader(name, value);
            return this;
        }

        public Request build() {
            return new Request(builder.build());
        }
    }
}
