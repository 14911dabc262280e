/*
 * Runs one JUnit test that boots AppActivity and then alternates between sending a call line and
 * settling. Settling pumps the main looper for a fixed window. It runs any in-app activity started
 * for a result until it finishes and hands the result back. It also prints new log lines and
 * toasts. The two counters of printed logs and toasts are shared by every step, so each item
 * prints once however many loops see it.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * The start: launches the app under Robolectric as Android does (App, then AppActivity from the
 * launcher intent, or from the mod editor's intent when -DmodPath is given), then plays the game's
 * JS: each line of the file named by -Dcalls goes to AppActivity.InteractiveFunction, and what it
 * returns, every jsb.onNative(...) that reaches the bridge and each toast the app shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    /**
     * One settle window in ms; runToFinish allows five of these, 15000 ms, for a child activity to
     * finish.
     */
    private static final long SETTLE_MS = 3000;
    /**
     * Framework log tags left out of the printed output.
     */
    private static final Set<String> FRAMEWORK_TAGS = Set.of("LifecycleMonitor", "OverlayConfig", "WindowOnBackDispatcher");
    /**
     * Positions already printed: every log index below logsSeen and every toast up to toastsSeen
     * has been shown.
     */
    private int logsSeen = 0;
    private int toastsSeen = 0;

    @Test
    public void play() throws Exception {
        // Registers an external storage dir before launch, so code that runs during startup sees
        // one.
        ShadowEnvironment.addExternalDir("sdcard");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String modPath = System.getProperty("modPath");
        // With -DmodPath the launcher intent is replaced by the editor's launch action, carrying
        // the mod path and the from-editor flag.
        if (modPath != null) {
            launch = new Intent(AppActivity.ACTION_LAUNCH_WITH_MOD)
                    .putExtra(AppActivity.EXTRA_MOD_PATH, modPath)
                    .putExtra(AppActivity.EXTRA_FROM_EDITOR, true);
        }
        // Either intent gets AppActivity as its explicit component, so buildActivity drives that
        // class.
        launch.setClass(RuntimeEnvironment.getApplication(), AppActivity.class);
        // setup() takes the activity through create, start, resume and visible before the first
        // settle.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, launch).setup();
        settle(controller.get());

        String calls = System.getProperty("calls");
        // Without -Dcalls the list is empty, so the test only launches, settles once and tears
        // down.
        List<String> lines = calls == null ? List.of() : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8);
        for (String line : lines) {
            // Blank or whitespace-only lines are skipped and never reach the bridge.
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            // The call runs synchronously on the test thread; logs it wrote print before its
            // return value, and settle then runs whatever it posted.
            String returned = AppActivity.InteractiveFunction(line);
            printLogs();
            System.out.println("< " + returned);
            settle(controller.get());
        }
        // Tears the activity down in lifecycle order after the last line.
        controller.pause().stop().destroy();
    }

    /** Runs the main looper and the app's own started activities until the work started has finished. */
    private void settle(Activity activity) throws InterruptedException {
        // Settling always lasts the full window: it loops until the deadline, not until the queue
        // is empty, so work posted with a delay still gets run.
        long end = System.currentTimeMillis() + SETTLE_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            runStartedActivities(activity);
            printLogs();
            Thread.sleep(50);
        }
    }

    private void runStartedActivities(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // Tracks by identity the intents already run for a result, so that if they appear again in
        // the plain started queue below they are not reported twice.
        Set<Intent> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadow.getNextStartedActivityForResult()) != null) {
            Intent intent = forResult.intent;
            seen.add(intent);
            // Only explicit intents for this app's own package are run; implicit ones and those
            // for other packages are just printed.
            if (intent.getComponent() == null
                    || !intent.getComponent().getPackageName().equals(activity.getPackageName())) {
                System.out.println("started for another app: " + intent);
                continue;
            }
            System.out.println("running " + intent.getComponent().getClassName());
            Activity child = runToFinish(intent);
            ShadowActivity childShadow = shadowOf(child);
            // Hands the finished child's result code and data back to the caller, as
            // onActivityResult would.
            shadow.receiveResult(intent, childShadow.getResultCode(), childShadow.getResultIntent());
        }
        Intent started;
        // Drains the plain started queue so it does not carry over to the next settle; any intent
        // not run above is printed with the another-app label.
        while ((started = shadow.getNextStartedActivity()) != null) {
            if (!seen.contains(started)) {
                System.out.println("started for another app: " + started);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Activity runToFinish(Intent intent) {
        Class<? extends Activity> type;
        try {
            // The target class is loaded by name; if it cannot be found the test stops with
            // IllegalStateException.
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        // The child gets five settle windows to finish; this loop pumps without sleeping and ends
        // on finish or deadline, and the child is destroyed either way.
        long end = System.currentTimeMillis() + SETTLE_MS * 5;
        while (!controller.get().isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            printLogs();
        }
        Activity child = controller.get();
        controller.pause().stop().destroy();
        return child;
    }

    private void printLogs() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem item = logs.get(logsSeen);
            if (FRAMEWORK_TAGS.contains(item.tag)) {
                continue;
            }
            // Lines from the Cocos JS bridge tag print as js: lines, and all others print with
            // their tag.
            System.out.println(item.tag.equals("Cocos2dxJavascriptJavaBridge") ? "js: " + item.msg : "log " + item.tag + ": " + item.msg);
        }
        // Only the latest toast's text is printed: if the count goes from 2 to 5 between checks,
        // one line is shown and the counter moves to 5.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
