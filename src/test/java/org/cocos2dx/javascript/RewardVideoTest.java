/*
 * Drives showRewardVideoAd through MediationRewardActivity using the Dirichlet ad stubs. startAd
 * sends the command, takes the launch intent and sets the ad activity up from it. requests counts
 * DirichletAdNative log lines, one per ad request since the last clear. result checks that the ad
 * activity is finishing, forwards its result and awaits the answer. advance moves the main
 * looper's clock, so retry delays can be stepped exactly.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletSdk;
import com.taptap.sdk.login.TapTapLogin;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

public class RewardVideoTest extends AppActivityTestBase {
    /**
     * Both fields hold the latest startAd launch, which result reads; a second startAd replaces
     * them.
     */
    private Intent adIntent;
    private MediationRewardActivity ad;

    private void startAd(String userId) throws Exception {
        ShadowLog.clear();
        assertEquals(0, call("{\"cmd\":\"showRewardVideoAd\"" + userId + "}").getInt("code"));
        idle();
        adIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ad = Robolectric.buildActivity(MediationRewardActivity.class, adIntent).setup().get();
        assertEquals(1, ((ViewGroup) ad.findViewById(android.R.id.content)).getChildCount());
    }

    private static List<ShadowLog.LogItem> requests(int count) {
        List<ShadowLog.LogItem> requests = ShadowLog.getLogsForTag("DirichletAdNative");
        assertEquals(count, requests.size());
        return requests;
    }

    private JSONObject result() throws Exception {
        assertTrue(ad.isFinishing());
        ShadowActivity shadow = shadowOf(ad);
        shadowOf(activity).receiveResult(adIntent, shadow.getResultCode(), shadow.getResultIntent());
        return awaitResult("showRewardVideoAd");
    }

    private static void advance(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void sdkIsInitOnceAndBridgeAnswersAdQueries() throws Exception {
        // The init count is already 1 before initAdSdk is sent and stays 1 after it, so the
        // command does not set the SDK up again.
        assertEquals(1, DirichletSdk.initCallsForTest());
        ShadowLog.clear();
        assertEquals(0, call("{\"cmd\":\"initAdSdk\"}").getInt("code"));
        assertEquals(0, awaitResult("initAdSdk").getInt("code"));
        assertEquals(1, DirichletSdk.initCallsForTest());
        assertEquals(15, call("{\"cmd\":\"supportAd\"}").getInt("code"));
        assertEquals(242, call("{\"cmd\":\"ADType\"}").getInt("code"));
        assertEquals(241, call("{\"cmd\":\"sdkName\"}").getInt("code"));
    }

    @Test
    public void unfilledAdIsRetriedTwiceThenFails() throws Exception {
        startAd(",\"userId\":\"p7\"");
        requests(1);
        // The stub fails each request on the main looper. The first retry comes 2000 ms after the
        // first request, since 1999 ms is not enough. The second comes 4000 ms after that.
        advance(1999);
        requests(1);
        advance(1);
        requests(2);
        advance(3999);
        requests(2);
        advance(1);
        // The trailing space in the match stops a longer id that starts the same way from passing.
        assertTrue(requests(3).get(2).msg.contains("user=p7 "));
        JSONObject result = result();
        assertEquals(DirichletAdNative.ERROR_NO_AD, result.getInt("code"));
        assertEquals("4", result.getString("data"));
    }

    @Test
    public void filledAdRewardsAndUserIdFallsBackToAccountThenDevice() throws Exception {
        TapTapLogin.signInNextForTest(LoginComplianceTest.ACCOUNT);
        LoginComplianceTest.signIn();
        startAd("");
        // With no userId in the command, a signed-in account gives tap_u1; after sign-out, the
        // ANDROID_ID gives did_d9.
        assertTrue(requests(1).get(0).msg.contains("user=tap_u1 "));
        LoginComplianceTest.login("1");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "d9");
        DirichletAdNative.fillNextAdForTest();
        startAd("");
        assertTrue(requests(1).get(0).msg.contains("user=did_d9 "));
        // The filled ad's show, reward and close callbacks are posted to the main looper and must
        // run before the result is checked.
        idle();
        JSONObject result = result();
        assertEquals(0, result.getInt("code"));
        assertEquals("062", result.getString("data"));
    }
}
