package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Starts AppActivity from the launcher intent and reads what reached the JS through the bridge stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppActivityTestBase {
    /** The second argument must be a well-formed single-quoted JS string. */
    private static final Pattern ON_NATIVE = Pattern.compile("jsb\\.onNative\\('([^']*)','((?:[^'\\\\]|\\\\.)*)',([01])\\)", Pattern.DOTALL);
    private static final Pattern JS_ESCAPE = Pattern.compile("\\\\(.)");

    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void startApp() throws ReflectiveOperationException {
        ShadowLog.clear();
        // FileProvider caches its roots per authority, but each test has a data dir of its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), AppActivity.class);
        controller = Robolectric.buildActivity(AppActivity.class, launch).setup();
        activity = controller.get();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static JSONObject call(String json) throws JSONException {
        return new JSONObject(AppActivity.InteractiveFunction(json));
    }

    /** The second argument of the last jsb.onNative call for key, as the JS reads it, or null. */
    protected static String event(String key) {
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge")) {
            Matcher m = ON_NATIVE.matcher(item.msg);
            if (m.matches() && m.group(1).equals(key)) {
                found = JS_ESCAPE.matcher(m.group(2)).replaceAll(e -> Matcher.quoteReplacement(e.group(1).equals("n") ? "\n" : e.group(1)));
            }
        }
        return found;
    }

    /** Runs the main looper until an event for key arrives (5 s at most) and returns it as JSON. */
    protected static JSONObject awaitResult(String key) throws Exception {
        return new JSONObject(awaitEvent(key));
    }

    protected static String awaitEvent(String key) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            idle();
            String found = event(key);
            if (found != null) {
                return found;
            }
            Thread.sleep(20);
        }
        return null;
    }
}
