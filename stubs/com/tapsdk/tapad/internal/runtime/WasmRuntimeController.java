package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ad SDK's WASM runtime controller: the real one, which brings up the signed
 * reward Core, is not rebuilt here. Core counts as unreachable unless a test sets available.
 */
public final class WasmRuntimeController {
    private static final String TAG = "WasmRuntimeController";
    private static final WasmRuntimeController INSTANCE = new WasmRuntimeController();

    public volatile boolean available;

    public static WasmRuntimeController getInstance() {
        return INSTANCE;
    }

    public boolean ensureRewardCoreInitialized(Context context) {
        Log.d(TAG, "ensureRewardCoreInitialized: " + available);
        return available;
    }
}
