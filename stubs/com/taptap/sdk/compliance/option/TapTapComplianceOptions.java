// Stand-in for the TapTap compliance options: the compliance service is not rebuilt here.
package com.taptap.sdk.compliance.option;

import android.util.Log;

public class TapTapComplianceOptions {

    public TapTapComplianceOptions(boolean first, boolean second) {
        Log.i("TapTapComplianceOptions", "options " + first + " " + second);
    }
}
