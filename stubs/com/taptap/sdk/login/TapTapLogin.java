// Stand-in for TapTap sign-in, which is not rebuilt here: it answers as a service that can't be
// reached, so sign-in fails and no account is signed in, unless a test answers the next sign-in.
package com.taptap.sdk.login;

import android.app.Activity;
import android.util.Log;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

import java.util.Arrays;

public class TapTapLogin {
    private static TapTapAccount sCurrent;
    private static TapTapAccount sNextAccount;
    private static boolean sNextCancel;

    public static void loginWithScopes(Activity activity, String[] scopes, TapTapCallback<TapTapAccount> callback) {
        Log.i("TapTapLogin", "loginWithScopes " + Arrays.toString(scopes));
        TapTapAccount account = sNextAccount;
        boolean cancel = sNextCancel;
        sNextAccount = null;
        sNextCancel = false;
        if (account != null) {
            sCurrent = account;
            callback.onSuccess(account);
        } else if (cancel) {
            callback.onCancel();
        } else {
            callback.onFail(new TapTapException("TapTap sign-in service unreachable"));
        }
    }

    public static TapTapAccount getCurrentTapAccount() {
        Log.i("TapTapLogin", "getCurrentTapAccount");
        return sCurrent;
    }

    public static void logout() {
        Log.i("TapTapLogin", "logout");
        sCurrent = null;
    }

    /** For tests: the next sign-in succeeds with account. */
    public static void signInNextForTest(TapTapAccount account) {
        sNextAccount = account;
    }

    /** For tests: the user cancels the next sign-in. */
    public static void cancelNextForTest() {
        sNextCancel = true;
    }
}
