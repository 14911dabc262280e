package com.tapsdk.tapad.internal.runtime;

import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a loaded signed Core module: the real WASM module is not rebuilt here. It has the
 * two exit-guard exports, records each call in calls as "name id json", answers the load export
 * with loadAnswer and answers every other call with 1 on the runtime queue.
 */
public final class WasmModule {
    private static final String TAG = "WasmModule";

    public final Set<String> functions = new HashSet<>(Arrays.asList(
            "ad_load_provider_exit_guard_instance", "ad_provider_reward_event_instance"));
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public volatile int loadAnswer = 1;

    public interface ResultCallback {
        void onResult(int result);
    }

    public boolean hasFunction(String name) {
        return functions.contains(name);
    }

    public int callIntSync(String name, int instanceId, String json) {
        Log.d(TAG, "callIntSync " + name + " " + instanceId + " " + json);
        calls.add(name + " " + instanceId + " " + json);
        return loadAnswer;
    }

    public void callInt(String name, ResultCallback callback, int instanceId, String json) {
        Log.d(TAG, "callInt " + name + " " + instanceId + " " + json);
        calls.add(name + " " + instanceId + " " + json);
        DirichletRuntime.getInstance().runOnRuntimeQueue(() -> callback.onResult(1));
    }
}
