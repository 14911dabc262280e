package com.tapsdk.tapad.internal.selfrender;

import android.view.View;

import java.util.List;

final class ProviderMotionAction {
    private ProviderMotionAction() {
    }

    // The provider handles the click through the listener it set on the view it observed; false
    // when there is no such view or nothing handled the click.
    static boolean performRewardIntent(int actionType, View sourceView, List<View> reportingViews) {
        return sourceView != null && sourceView.performClick();
    }
}
