// Stand-in for the TapTap compliance (anti-addiction) service, which is not rebuilt here: it answers
// as a service that can't be reached. Startup reports the network error 1200 unless a test set the
// next result; exit reports 1000.
package com.taptap.sdk.compliance;

import android.app.Activity;
import android.util.Log;

import java.util.Collections;

public class TapTapCompliance {
    private static final int NETWORK_ERROR = 1200;
    private static final int EXITED = 1000;

    private static TapTapComplianceCallback sCallback;
    private static int sNextStartupResult = NETWORK_ERROR;

    public static void registerComplianceCallback(TapTapComplianceCallback callback) {
        Log.i("TapTapCompliance", "registerComplianceCallback");
        sCallback = callback;
    }

    public static void startup(Activity activity, String userId) {
        Log.i("TapTapCompliance", "startup " + userId);
        int result = sNextStartupResult;
        sNextStartupResult = NETWORK_ERROR;
        sCallback.onComplianceResult(result, Collections.<String, Object>emptyMap());
    }

    public static void exit() {
        Log.i("TapTapCompliance", "exit");
        sCallback.onComplianceResult(EXITED, Collections.<String, Object>emptyMap());
    }

    /** No one is checked in, so no play time is left. */
    public static int getRemainingTime() {
        Log.i("TapTapCompliance", "getRemainingTime");
        return 0;
    }

    /** The age range is unknown (-1) without the service. */
    public static int getAgeRange() {
        Log.i("TapTapCompliance", "getAgeRange");
        return -1;
    }

    /** For tests: the next startup reports code instead of the network error. */
    public static void setNextStartupResultForTest(int code) {
        sNextStartupResult = code;
    }
}
