// Stand-in for the TapTap SDK's error: the SDK is not rebuilt here.
package com.taptap.sdk.kit.internal.exception;

public class TapTapException extends Exception {

    public TapTapException(String message) {
        super(message);
    }
}
