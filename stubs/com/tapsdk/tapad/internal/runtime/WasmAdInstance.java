package com.tapsdk.tapad.internal.runtime;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for a Core ad instance: the real one inside the WASM runtime is not rebuilt here. The
 * runtime holds the last created instance in last; Core's callbacks are whatever a caller passes
 * to callback.
 */
public final class WasmAdInstance {
    private static final String TAG = "WasmAdInstance";
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    public static volatile WasmAdInstance last;

    public final Callback callback;
    private final WasmModule module;
    private final int instanceId = NEXT_ID.getAndIncrement();
    private volatile boolean disposed;

    public interface Callback {
        void onCallback(String type, String json);
    }

    private WasmAdInstance(WasmModule module, Callback callback) {
        this.module = module;
        this.callback = callback;
    }

    public static WeakReference<WasmAdInstance> create(WasmModule module, Callback callback) {
        WasmAdInstance instance = new WasmAdInstance(module, callback);
        Log.d(TAG, "create " + instance.instanceId);
        last = instance;
        return new WeakReference<>(instance);
    }

    public int instanceId() {
        return instanceId;
    }

    public WasmModule module() {
        return module;
    }

    public void dispose() {
        Log.d(TAG, "dispose " + instanceId);
        disposed = true;
    }

    public boolean isDisposed() {
        return disposed;
    }
}
