/*
 * Shows a full-screen rewarded video ad for a user and returns the outcome to the launching
 * activity. onCreate takes the user id from the intent extra or from getDefaultUserId, builds the
 * ad loader and a fixed request, then calls loadAndShowAd. The listener appends one digit per
 * event to _sb and retries failed loads after a growing delay. finishWithResult packs an integer
 * code plus the digit string into the result intent before finishing, and _instance exposes the
 * current activity statically between onCreate and onDestroy.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.sgz.bxsg.R;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

public class MediationRewardActivity extends Activity {
    public static final String EXTRA_USER_ID = "userId";

    DirichletAdNative _adNative;
    private DirichletAdRequest _request;
    /**
     * Event log returned as the "data" extra: 0 shown, 1 clicked, 6 reward verified, 2 closed, 4
     * gave up after retries; an ad that is watched, rewarded and then closed yields "062".
     */
    private StringBuffer _sb;
    /**
     * Counts retries over the activity's whole life and is never reset, so at most MAX_RETRY
     * reloads happen in total.
     */
    private int _retryCount = 0;
    private static final int MAX_RETRY = 2;

    /**
     * Set in onCreate and cleared in onDestroy only if it still points to this instance, so a
     * newer activity's reference survives when an older one is destroyed.
     */
    public static MediationRewardActivity _instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _instance = this;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.mediation_activity_reward);

        String userId = getIntent().getStringExtra(EXTRA_USER_ID);
        // An empty extra is treated the same as a missing one.
        if (userId == null || userId.isEmpty()) {
            userId = getDefaultUserId();
        }

        // 初始化结果收集
        _sb = new StringBuffer();

        // 创建广告加载器
        _adNative = DirichletAdManager.get().createAdNative(this);

        // 创建广告请求
        _request = new DirichletAdRequest.Builder()
                .withSpaceId(1055688L)
                .withUserId(userId)
                .withRewardName("金币")
                .withRewardAmount(100)
                .build();

        // 开始加载和显示广告
        loadAndShowAd();
    }

    /**
     * Falls back in order: "tap_" plus the TapTap union id, then "did_" plus the device
     * ANDROID_ID, then "unknown_" plus the current time in milliseconds; an exception in either
     * lookup just moves on to the next option.
     */
    private String getDefaultUserId() {
        try {
            TapTapAccount taptapAcc = TapTapLogin.getCurrentTapAccount();
            if (taptapAcc != null && taptapAcc.getUnionId() != null && !taptapAcc.getUnionId().isEmpty()) {
                return "tap_" + taptapAcc.getUnionId();
            }
        } catch (Exception e) {
        }

        try {
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null && !androidId.isEmpty()) {
                return "did_" + androidId;
            }
        } catch (Exception e) {
        }

        return "unknown_" + System.currentTimeMillis();
    }

    private void loadAndShowAd() {
        // Also guards the retries posted from onError, which may fire after the activity has
        // started finishing.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        _adNative.showRewardVideoAutoAd(_request, this, new DirichletAdNative.RewardVideoAutoAdListener() {
            @Override
            public void onAdShow() {
                if (_sb != null) {
                    _sb.append("0");
                }
            }

            @Override
            public void onAdClick() {
                if (_sb != null) {
                    _sb.append("1");
                }
            }

            @Override
            public void onAdClose() {

                if (_sb == null) return;
                _sb.append("2");

                // Closing always reports code 0; whether the reward was granted shows only in the
                // digit string.
                finishWithResult(0);
            }

            @Override
            public void onRewardVerify(boolean success, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                if (success && _sb != null) {
                    _sb.append("6");
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // 检查Activity状态，防止在已关闭的Activity上操作
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                // 安全检查 _sb
                if (_sb == null) {
                    return;
                }

                // 重试机制
                if (_retryCount < MAX_RETRY) {
                    _retryCount++;
                    // 延迟重试，延迟随重试次数递增
                    long retryDelay = 2000L * _retryCount;
                    // Posted to the main looper so the reload runs on the UI thread whichever
                    // thread delivered the error.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        // 再次检查Activity状态
                        if (!isFinishing() && !isDestroyed()) {
                            loadAndShowAd();
                        }
                    }, retryDelay);
                } else {
                    // 达到最大重试次数，标记失败并关闭
                    _sb.append("4");
                    // The ad error code becomes the result code, which sets a final failure apart
                    // from the 0 sent on a normal close.
                    finishWithResult(errorCode);
                }
            }
        });
    }

    private void finishWithResult(int code) {
        // Stops a second call from replacing the first result, e.g. a close event that arrives
        // after a failure has already finished the activity.
        if (isFinishing()) return;
        try {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("code", code);
            resultIntent.putExtra("data", _sb == null ? "" : _sb.toString());
            // Both outcomes use RESULT_CANCELED, so the caller must read the code and data extras
            // rather than the result code.
            setResult(RESULT_CANCELED, resultIntent);
        } catch (Throwable ignored) {
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 清理资源，防止内存泄漏
        _adNative = null;
        if (_instance == this) {
            _instance = null;
        }
    }
}
