package com.tapsdk.tapad.internal.runtime;

import android.util.Log;

import org.json.JSONObject;

/**
 * Stand-in for the ad SDK's Core mediation telemetry bridge: the real reporter is not rebuilt
 * here. It only logs what it is asked to report.
 */
public final class CoreMediationTelemetryBridge {
    private static final String TAG = "CoreMediationTelemetryBridge";

    public static void report(JSONObject payload) {
        Log.d(TAG, "report " + payload);
    }
}
