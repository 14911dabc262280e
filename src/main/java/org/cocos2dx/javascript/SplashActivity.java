package org.cocos2dx.javascript;

import android.app.Activity;

/** This build has no splash screen, so nothing inits the ad SDK before AppActivity does. */
public class SplashActivity extends Activity {

    public static boolean isSdkInited() {
        return false;
    }
}
