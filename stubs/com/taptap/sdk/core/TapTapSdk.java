// Stand-in for the TapTap SDK's entry point: the TapTap services are not rebuilt here, so init only logs.
package com.taptap.sdk.core;

import android.content.Context;
import android.util.Log;

import com.taptap.sdk.compliance.option.TapTapComplianceOptions;

public class TapTapSdk {

    public static void init(Context context, TapTapSdkOptions options, TapTapComplianceOptions complianceOptions) {
        Log.i("TapTapSdk", "init clientId=" + options.clientId);
    }
}
