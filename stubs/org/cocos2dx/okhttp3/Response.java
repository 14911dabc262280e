// Stand-in for the Cocos2d-x engine's bundled copy of OkHttp (org.cocos2dx.okhttp3), which no registry
// serves: hands on to com.squareup okhttp3.
package org.cocos2dx.okhttp3;

import android.util.Log;

public final class Response {
    private final okhttp3.Response response;

    Response(okhttp3.Response response) {
        this.response = response;
    }

    public boolean isSuccessful() {
        Log.i("Response", "code " + response.code());
        return response.isSuccessful();
    }

    public ResponseBody body() {
        okhttp3.ResponseBody body = response.body();
        return body == null ? null : new ResponseBody(body);
    }

    public void close() {
        response.close();
    }
}
