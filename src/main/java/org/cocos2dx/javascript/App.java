/*
 * Publishes the running Application in a static field set in onCreate; instance() returns null
 * before that runs.
 */
package org.cocos2dx.javascript;

import android.app.Application;

public class App extends Application {

    private static App _instance = null;

    public static App instance() {
        return _instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _instance = this;
    }
}
