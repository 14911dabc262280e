// Stand-in for the ad SDK's ad loader: the ad network is not rebuilt here, so a rewarded video
// answers later on the main looper as no ad filled, unless a test made the next one fill; a filled
// one shows, verifies the request's own reward and closes.
package com.tapsdk.tapad.group;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class DirichletAdNative {
    public static final int ERROR_NO_AD = 20001;

    private static boolean sFillNext;

    public interface RewardVideoAutoAdListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();

        void onRewardVerify(boolean success, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onError(int errorCode, String message);
    }

    DirichletAdNative() {
    }

    public void showRewardVideoAutoAd(final DirichletAdRequest request, Activity activity, final RewardVideoAutoAdListener listener) {
        Log.i("DirichletAdNative", "showRewardVideoAutoAd space=" + request.spaceId + " user=" + request.userId
                + " reward=" + request.rewardName + " x" + request.rewardAmount);
        final boolean fill = sFillNext;
        sFillNext = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fill) {
                    listener.onAdShow();
                    listener.onRewardVerify(true, request.rewardAmount, request.rewardName, 0, null);
                    listener.onAdClose();
                } else {
                    listener.onError(ERROR_NO_AD, "no ad filled");
                }
            }
        });
    }

    /** For tests: the next rewarded video fills. */
    public static void fillNextAdForTest() {
        sFillNext = true;
    }
}
