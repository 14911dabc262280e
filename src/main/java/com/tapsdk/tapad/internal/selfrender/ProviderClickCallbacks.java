package com.tapsdk.tapad.internal.selfrender;

final class ProviderClickCallbacks {
    private static final int ACTION_CLICK = 1;
    static final int ACTION_MOTION = 2;

    private ProviderClickCallbacks() {
    }

    // The reward template counts a plain click and a motion click (type 2, as the adapter's motion
    // requests use) on the complete template; other types are not user intent to open the ad.
    static boolean isCompleteTemplateAction(int actionType) {
        return actionType == ACTION_CLICK || actionType == ACTION_MOTION;
    }
}
