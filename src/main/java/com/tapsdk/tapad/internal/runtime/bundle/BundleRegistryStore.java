package com.tapsdk.tapad.internal.runtime.bundle;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * State of {@link BundleRegistry} in a SharedPreferences file of its own. An update commits all
 * of its changes or none, and updates run one at a time across all instances.
 */
final class BundleRegistryStore {
    private static final String TAG = "BundleRegistryStore";
    private static final String PREFS_NAME = "tapad_bundle_registry";
    /** Static, because BundleRegistry.get builds a new store per call. */
    private static final Object LOCK = new Object();

    interface Fn<T> {
        T apply(State s);
    }

    private final Context context;

    BundleRegistryStore(Context context) {
        this.context = context;
    }

    /** Changes fn makes are dropped. */
    <T> T read(Fn<T> fn, T fallback) {
        try {
            return fn.apply(new State(prefs()));
        } catch (Throwable t) {
            Log.w(TAG, "read failed", t);
            return fallback;
        }
    }

    <T> T update(Fn<T> fn, T fallback) {
        synchronized (LOCK) {
            try {
                State s = new State(prefs());
                T result = fn.apply(s);
                if (s.editor.commit()) {
                    return result;
                }
                Log.w(TAG, "update not committed");
            } catch (Throwable t) {
                Log.w(TAG, "update failed", t);
            }
            return fallback;
        }
    }

    void clearForTests() {
        synchronized (LOCK) {
            prefs().edit().clear().commit();
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** A snapshot of the file; changes go to both the snapshot and an uncommitted editor. */
    static final class State {
        private final Map<String, Object> values;
        private final SharedPreferences.Editor editor;

        private State(SharedPreferences prefs) {
            values = new HashMap<>(prefs.getAll());
            editor = prefs.edit();
        }

        long getLong(String key, long defaultValue) {
            Object value = values.get(key);
            return value != null ? (Long) value : defaultValue;
        }

        void putLong(String key, long value) {
            values.put(key, value);
            editor.putLong(key, value);
        }

        @SuppressWarnings("unchecked")
        Set<String> getStringSet(String key) {
            Set<String> value = (Set<String>) values.get(key);
            return value != null ? new HashSet<>(value) : new HashSet<String>();
        }

        void putStringSet(String key, Set<String> value) {
            values.put(key, new HashSet<>(value));
            editor.putStringSet(key, new HashSet<>(value));
        }

        void remove(String key) {
            values.remove(key);
            editor.remove(key);
        }
    }
}
