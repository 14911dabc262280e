// Stand-in for the Cocos2d-x engine's bundled copy of OkHttp (org.cocos2dx.okhttp3), which no registry
// serves: hands on to com.squareup okhttp3.
package org.cocos2dx.okhttp3;

import android.util.Log;

import java.io.IOException;

public final class Call {
    private final okhttp3.Call call;

    Call(okhttp3.Call call) {
        this.call = call;
    }

    public Response execute() throws IOException {
        Log.i("Call", "execute " + call.request().url());
        return new Response(call.execute());
    }
}
