// Stand-in for the ad SDK's manager: the ad network is not rebuilt here.
package com.tapsdk.tapad.group;

import android.app.Activity;
import android.util.Log;

public class DirichletAdManager {
    private static final DirichletAdManager INSTANCE = new DirichletAdManager();

    public static DirichletAdManager get() {
        return INSTANCE;
    }

    public void requestPermissionIfNecessary(Activity activity) {
        Log.i("DirichletAdManager", "requestPermissionIfNecessary");
    }

    public DirichletAdNative createAdNative(Activity activity) {
        Log.i("DirichletAdManager", "createAdNative");
        return new DirichletAdNative();
    }
}
