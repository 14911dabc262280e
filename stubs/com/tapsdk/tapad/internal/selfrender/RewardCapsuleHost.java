package com.tapsdk.tapad.internal.selfrender;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the in-process reward capsule host: the real capsule screen is not rebuilt here.
 * It records what it is asked in calls and keeps the started session's callback, so a caller can
 * play the host's events.
 */
public final class RewardCapsuleHost {
    private static final String TAG = "RewardCapsuleHost";
    private static final RewardCapsuleHost INSTANCE = new RewardCapsuleHost();

    public final List<String> calls = new ArrayList<>();
    public Callback callback;

    public interface Callback {
        void onHostAttached(HostEvent event);

        void onHostClick(HostEvent event);

        void onCloseResult(HostEvent event, boolean confirmed, String reason);

        void onHostPaused(HostEvent event);

        void onHostResumed(HostEvent event);
    }

    public static final class HostEvent {
        public final int processId;
        public final String processName;
        public final String activityName;

        public HostEvent(int processId, String processName, String activityName) {
            this.processId = processId;
            this.processName = processName;
            this.activityName = activityName;
        }
    }

    public static RewardCapsuleHost getInstance() {
        return INSTANCE;
    }

    public void start(Context context, String sessionId, Activity activity, Callback callback) {
        Log.d(TAG, "start " + sessionId);
        calls.add("start");
        this.callback = callback;
    }

    public void render(Context context, String sessionId, JSONObject payload) {
        Log.d(TAG, "render " + sessionId + " " + payload);
        calls.add("render " + payload);
    }

    public void close(Context context, String sessionId) {
        Log.d(TAG, "close " + sessionId);
        calls.add("close");
    }

    public void stop(Context context, String sessionId) {
        Log.d(TAG, "stop " + sessionId);
        calls.add("stop");
        callback = null;
    }
}
