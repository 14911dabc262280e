// Stand-in for the TapTap compliance callback: the compliance service is not rebuilt here.
package com.taptap.sdk.compliance;

import java.util.Map;

public interface TapTapComplianceCallback {
    void onComplianceResult(int code, Map<String, ?> extra);
}
