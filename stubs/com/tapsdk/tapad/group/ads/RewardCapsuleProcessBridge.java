package com.tapsdk.tapad.group.ads;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the bridge to a reward capsule host in another process: the real cross-process
 * bridge is not rebuilt here. It records what it is asked in calls and keeps the registered owner,
 * so a caller can play the remote host's events.
 */
public final class RewardCapsuleProcessBridge {
    private static final String TAG = "RewardCapsuleProcessBridge";
    private static final RewardCapsuleProcessBridge INSTANCE = new RewardCapsuleProcessBridge();

    public final List<String> calls = new ArrayList<>();
    public OwnerCallback owner;

    public interface OwnerCallback {
        void onRemoteHostAttached(RemoteEvent remote);

        void onRemoteHostClick(RemoteEvent remote);

        void onRemoteCloseResult(RemoteEvent remote, boolean confirmed, String reason);

        void onRemoteHostPaused(RemoteEvent remote);

        void onRemoteHostResumed(RemoteEvent remote);
    }

    public static final class RemoteEvent {
        public final int remotePid;
        public final String remoteProcessName;
        public final String remoteActivityName;

        public RemoteEvent(int remotePid, String remoteProcessName, String remoteActivityName) {
            this.remotePid = remotePid;
            this.remoteProcessName = remoteProcessName;
            this.remoteActivityName = remoteActivityName;
        }
    }

    public static RewardCapsuleProcessBridge getInstance() {
        return INSTANCE;
    }

    public void registerOwner(String sessionId, OwnerCallback owner) {
        Log.d(TAG, "registerOwner " + sessionId);
        calls.add("registerOwner");
        this.owner = owner;
    }

    public void unregisterOwner(String sessionId) {
        Log.d(TAG, "unregisterOwner " + sessionId);
        calls.add("unregisterOwner");
        owner = null;
    }

    public void startRemote(Context context, String sessionId) {
        Log.d(TAG, "startRemote " + sessionId);
        calls.add("startRemote");
    }

    public void stopRemote(Context context, String sessionId) {
        Log.d(TAG, "stopRemote " + sessionId);
        calls.add("stopRemote");
    }

    public void closeRemote(Context context, String sessionId) {
        Log.d(TAG, "closeRemote " + sessionId);
        calls.add("closeRemote");
    }

    public void renderRemote(Context context, String sessionId, JSONObject payload) {
        Log.d(TAG, "renderRemote " + sessionId + " " + payload);
        calls.add("renderRemote " + payload);
    }

    public void selectHost(Context context, String sessionId, int pid) {
        Log.d(TAG, "selectHost " + sessionId + " " + pid);
        calls.add("selectHost " + pid);
    }
}
