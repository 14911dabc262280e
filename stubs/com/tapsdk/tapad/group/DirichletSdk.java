// Stand-in for the ad SDK's entry point: the ad network is not rebuilt here. Init is local set-up,
// so it succeeds; it counts its calls so a test can see how often the SDK was set up.
package com.tapsdk.tapad.group;

import android.app.Application;
import android.util.Log;

public class DirichletSdk {
    private static int sInitCalls;

    public interface InitListener {
        void onInitSuccess();

        void onInitFail(int code, String message);
    }

    public static void init(Application application, DirichletAdConfig config, InitListener listener) {
        Log.i("DirichletSdk", "init mediaId=" + config.mediaId + " mediaName=" + config.mediaName);
        sInitCalls++;
        listener.onInitSuccess();
    }

    /** For tests: how often init was called in this JVM. */
    public static int initCallsForTest() {
        return sInitCalls;
    }
}
