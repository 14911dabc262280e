// Stand-in for the TapTap SDK's options: the SDK is not rebuilt here; they only carry the client id.
package com.taptap.sdk.core;

import android.util.Log;

public class TapTapSdkOptions {
    final String clientId;

    public TapTapSdkOptions(String clientId, String clientToken, int region) {
        Log.i("TapTapSdkOptions", "clientId=" + clientId + " region=" + region);
        this.clientId = clientId;
    }

    public void setEnableLog(boolean enableLog) {
        Log.i("TapTapSdkOptions", "setEnableLog " + enableLog);
    }
}
