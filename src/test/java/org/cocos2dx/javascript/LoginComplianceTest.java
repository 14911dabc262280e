/*
 * Checks the login and compliance commands against the TapTap stubs; RewardVideoTest also uses
 * ACCOUNT and the static helpers. Login type 0 starts a sign-in whose outcome arrives later, and
 * type 1 signs out. Types 2 and 3 answer at once with the account and the token, or with code 1
 * when signed out. Every test ends with a sign-out, so no account carries into the next one.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class LoginComplianceTest extends AppActivityTestBase {
    static final TapTapAccount ACCOUNT = new TapTapAccount("u1", "o1", "a1", "e1", "O'Neil", new TapTapAccount.AccessToken("k1", "m1"));

    @After
    public void signOut() throws Exception {
        login("1");
    }

    static int login(String type) throws Exception {
        return call("{\"cmd\":\"login\",\"type\":" + type + "}").getInt("code");
    }

    static JSONObject signIn() throws Exception {
        ShadowLog.clear();
        assertEquals(0, login("0"));
        return awaitResult("login");
    }

    static void assertAccount(JSONObject data) throws Exception {
        // The array holds key and value pairs. macKey comes from the token's second argument, and
        // the apostrophe in the name must come back unchanged.
        String[] kv = {"unionId", "u1", "openId", "o1", "avatar", "a1", "email", "e1", "name", "O'Neil", "macKey", "m1"};
        for (int i = 0; i < kv.length; i += 2) {
            assertEquals(kv[i + 1], data.getString(kv[i]));
        }
    }

    @Test
    public void loginAnswersJsBySignInOutcome() throws Exception {
        // With nothing preset, the stub sign-in gives code 1; after a cancel it gives 2; with a
        // preset account it gives 0 plus the account data.
        assertEquals(1, signIn().getInt("code"));
        TapTapLogin.cancelNextForTest();
        assertEquals(2, signIn().getInt("code"));
        TapTapLogin.signInNextForTest(ACCOUNT);
        JSONObject result = signIn();
        assertEquals(0, result.getInt("code"));
        assertAccount(result.getJSONObject("data"));
    }

    @Test
    public void currentAccountSetsSdkUpOnceAndLogoutSignsOut() throws Exception {
        TapTapLogin.signInNextForTest(ACCOUNT);
        signIn();
        assertAccount(call("{\"cmd\":\"login\",\"type\":2}").getJSONObject("data"));
        assertEquals(ACCOUNT.getAccessToken().toString(), call("{\"cmd\":\"login\",\"type\":3}").getString("data"));
        assertEquals(0, login("1"));
        assertEquals(1, login("2"));
        assertEquals(1, login("3"));
        // signIn cleared the log, so a single TapTapSdk line means the SDK was set up only once
        // across all these calls.
        assertEquals(1, ShadowLog.getLogsForTag("TapTapSdk").size());
    }

    static int compliance(int type) throws Exception {
        ShadowLog.clear();
        return call("{\"cmd\":\"compliance\",\"type\":" + type + "}").getInt("code");
    }

    @Test
    public void complianceMapsResultsAndRegistersOnce() throws Exception {
        login("1");
        assertEquals(1, compliance(0));
        TapTapLogin.signInNextForTest(ACCOUNT);
        signIn();
        // Pairs of stub startup result and the code JS should get; for example, 1200 becomes 6 and
        // 7 becomes 9.
        int[] map = {500, 0, 1000, 1, 1001, 3, 1030, 4, 1050, 5, 1200, 6, 9002, 7, 1100, 8, 7, 9};
        for (int i = 0; i < map.length; i += 2) {
            // The stub falls back to 1200 after each startup, so every pass must set its own
            // value.
            TapTapCompliance.setNextStartupResultForTest(map[i]);
            assertEquals(0, compliance(0));
            assertEquals(map[i + 1], awaitResult("compliance").getInt("code"));
        }
        List<ShadowLog.LogItem> calls = ShadowLog.getLogsForTag("TapTapCompliance");
        // compliance cleared the log before the last call, so one startup line and no
        // registerComplianceCallback line show the callback was registered only once, earlier.
        assertEquals(1, calls.size());
        assertEquals("startup u1", calls.get(0).msg);
        assertEquals(0, compliance(1));
        assertEquals(1, awaitResult("compliance").getInt("code"));
        assertEquals(0, call("{\"cmd\":\"compliance\",\"type\":2}").getInt("data"));
        assertEquals(-1, call("{\"cmd\":\"compliance\",\"type\":3}").getInt("data"));
    }
}
