package com.tapsdk.tapad.internal.runtime;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the ad SDK's Dirichlet runtime: the real engine that runs signed Core bundles is
 * not rebuilt here. It is not ready and has no bundle unless a test sets ready and bundle; its
 * queue is one background thread of its own; pauses and resumes are recorded in calls.
 */
public final class DirichletRuntime {
    private static final String TAG = "DirichletRuntime";
    private static final DirichletRuntime INSTANCE = new DirichletRuntime();

    private final ExecutorService queue = Executors.newSingleThreadExecutor(r -> new Thread(r, TAG));
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public volatile boolean ready;
    public volatile WasmModule bundle;

    public interface ModuleLoadCallback {
        void onSuccess(WasmModule module);

        void onError(Exception exception);
    }

    public static DirichletRuntime getInstance() {
        return INSTANCE;
    }

    public boolean isReady() {
        return ready;
    }

    public void loadModuleFromBundle(String bundleId, String path, String name, ModuleLoadCallback callback) {
        Log.d(TAG, "loadModuleFromBundle " + bundleId + " " + path + " " + name);
        WasmModule module = bundle;
        if (module == null) {
            callback.onError(new IllegalStateException("bundle " + bundleId + " is unavailable"));
        } else {
            callback.onSuccess(module);
        }
    }

    public boolean runOnRuntimeQueue(Runnable work) {
        queue.execute(work);
        return true;
    }

    public void triggerPause(int instanceId) {
        Log.d(TAG, "triggerPause " + instanceId);
        calls.add("pause " + instanceId);
    }

    public void triggerResume(int instanceId) {
        Log.d(TAG, "triggerResume " + instanceId);
        calls.add("resume " + instanceId);
    }
}
