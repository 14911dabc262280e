/*
 * Drives SelfRenderIntentAdapter against a real Robolectric Activity by feeding it provider
 * requests, lifecycle steps and window-focus changes. It checks the events the adapter sends to
 * the sink as (kind, interactionId) pairs, along with the probe dialog and the click count. Each
 * test gets a fresh activity whose content view is a clickable source. The main looper clock is
 * advanced with idle so posted work and the 5 s expiry run. SurfaceWindowFocus is also checked
 * alone, as the window group whose focus the adapter follows.
 */
package com.tapsdk.tapad.internal.selfrender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.tapsdk.tapad.internal.runtime.plugin.SurfaceWindowFocus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SelfRenderIntentAdapterTest {
    /**
     * First interaction id an adapter hands out; the one after an expiry is ID + 1, and a newly
     * built adapter starts from ID again.
     */
    private static final int ID = 1_000_000_001;
    private final List<ProviderEvent> events = new ArrayList<>();
    private ActivityController<Activity> host;
    private Activity activity;
    private View source;
    private int clicks;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup();
        activity = host.get();
        source = new View(activity);
        activity.setContentView(source);
        // Counts performed clicks, so a performed click request can be told apart from a refused
        // one.
        source.setOnClickListener(v -> clicks++);
    }

    /**
     * Binds to the activity with source as the view; the flag goes straight to the two-argument
     * constructor.
     */
    private SelfRenderIntentAdapter bound(boolean reward) {
        SelfRenderIntentAdapter adapter = new SelfRenderIntentAdapter(events::add, reward);
        adapter.bind(activity, source);
        return adapter;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Focus is reported through the shadow of the decor's parent ViewRootImpl, as the system
     * would; idle(0) then runs what the adapter posted in response.
     */
    private static void focus(View decor, boolean hasFocus) {
        ((ShadowViewRootImpl) Shadow.extract(decor.getParent())).callWindowFocusChanged(hasFocus);
        idle(0);
    }

    /**
     * Takes flat pairs, e.g. (29, 7, 25, 8) means kind 29 for id 7 then kind 25 for id 8; the size
     * check runs first so extra or missing events fail before the loop.
     */
    private void assertEvents(int... kindAndId) {
        assertEquals(kindAndId.length / 2, events.size());
        for (int i = 0; i < events.size(); i++) {
            assertEquals(kindAndId[2 * i], events.get(i).kind);
            assertEquals(kindAndId[2 * i + 1], events.get(i).interactionId);
        }
    }

    private static boolean probeShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    @Test
    public void clickRequestPerformsClickOrReportsFailure() throws Exception {
        SelfRenderIntentAdapter adapter = new SelfRenderIntentAdapter(events::add);
        // Not yet bound: id 7 is reported as kind 29 and the view is not clicked.
        adapter.onProviderClickRequest(7, 1, source, null);
        adapter.bind(activity);
        // Bound: the source is clicked and id 8 is reported as kind 25.
        adapter.onProviderClickRequest(8, 1, source, Collections.emptyList());
        adapter.onProviderClickRequest(9, 3, null, null);
        idle(5_000);
        // 9 failed and was disarmed, so it does not also expire.
        assertEvents(29, 7, 25, 8, 29, 9);
        assertEquals(3, events.get(2).actionType);
        // A request from another thread is posted to the main looper, so nothing is added until
        // idle(0), after which it clicks and reports kind 25.
        Thread other = new Thread(() -> adapter.onProviderClickRequest(10, 1, source, null));
        other.start();
        other.join();
        assertEquals(3, events.size());
        idle(0);
        assertEquals(25, events.get(3).kind);
        assertEquals(2, clicks);
        // After finish the request is refused with kind 29, and clicks stays at 2 from requests 8
        // and 10.
        activity.finish();
        adapter.onProviderClickRequest(11, 1, source, null);
        assertEquals(29, events.get(4).kind);
        assertEquals(2, clicks);
    }

    @Test
    public void motionRequestRunsActionOrReportsFailure() {
        SelfRenderIntentAdapter adapter = new SelfRenderIntentAdapter(events::add);
        // Unbound: the action is not run, and kind 29 is reported with actionType 2, the value the
        // two-argument form carries.
        adapter.onProviderMotionRequest(5, () -> clicks++);
        adapter.bind(activity);
        // Bound: the action runs and a successful motion request adds no event; an action
        // returning false is reported as kind 29 with its own actionType 4.
        adapter.onProviderMotionRequest(6, () -> clicks++);
        adapter.onProviderMotionRequest(7, 4, () -> false);
        idle(5_000);
        assertEquals(1, clicks);
        assertEvents(29, 5, 29, 7);
        assertEquals(2, events.get(0).actionType);
        assertEquals(4, events.get(1).actionType);
    }

    @Test
    public void clickObservedHandsOutIdsOnlyForEligibleMainThreadClicks() throws Exception {
        SelfRenderIntentAdapter adapter = new SelfRenderIntentAdapter(events::add);
        // Gives 0 while unbound; types 0 and 3 also get 0 from this adapter.
        assertEquals(0, adapter.onProviderClickObserved(1));
        adapter.bind(activity);
        assertEquals(0, adapter.onProviderClickObserved(0));
        assertEquals(0, adapter.onProviderClickObserved(3));
        assertEquals(ID, adapter.onProviderClickObserved(1));
        // A second eligible observation while one is armed gets the same id; one made off the main
        // thread gets 0.
        assertEquals(ID, adapter.onProviderClickObserved(2));
        int[] offMain = {-1};
        Thread other = new Thread(() -> offMain[0] = adapter.onProviderClickObserved(1));
        other.start();
        other.join();
        assertEquals(0, offMain[0]);
        idle(5_000);
        // Once the expiry has disarmed ID the next id is ID + 1; an adapter built with false
        // accepts type 3.
        assertEquals(ID + 1, adapter.onProviderClickObserved(2));
        assertEquals(ID, bound(false).onProviderClickObserved(3));
    }

    @Test
    public void leavingWhileArmedIsReportedOnReturn() {
        SelfRenderIntentAdapter reward = bound(true);
        host.pause().resume();
        reward.onProviderClickObserved(1);
        // Leaving while armed emits nothing yet; the kind 26 event for ID comes with host.resume.
        host.pause();
        assertTrue(events.isEmpty());
        host.resume();
        reward.release();
        SelfRenderIntentAdapter other = bound(false);
        other.onProviderClickObserved(1);
        View decor = activity.getWindow().getDecorView();
        // For the second adapter the focus loss and regain add kind 28 then kind 26, and the later
        // 5 s idle adds no expiry.
        focus(decor, false);
        focus(decor, true);
        idle(5_000);
        assertEvents(26, ID, 28, ID, 26, ID);
    }

    @Test
    public void armedInteractionExpiresAfterFiveSeconds() {
        SelfRenderIntentAdapter adapter = bound(true);
        adapter.onProviderClickObserved(1);
        // One millisecond short of the limit nothing fires; the next millisecond brings the single
        // kind 27 event.
        idle(4_999);
        assertTrue(events.isEmpty());
        idle(1);
        assertEvents(27, ID);
    }

    @Test
    public void pauseProbeFollowsVideoRequestsAndSurfaceFocus() {
        SelfRenderIntentAdapter reward = bound(true);
        // Passing false shows no probe; the no-argument form shows it and the resume request
        // dismisses it.
        reward.onProviderVideoPauseRequest(false);
        assertFalse(probeShowing());
        reward.onProviderVideoPauseRequest();
        assertTrue(probeShowing());
        reward.onProviderVideoResumeRequest();
        assertFalse(probeShowing());
        reward.release();

        SelfRenderIntentAdapter adapter = bound(false);
        // Without reward the pause request waits until the bound window gains focus.
        adapter.onProviderVideoPauseRequest();
        assertFalse(probeShowing());
        focus(activity.getWindow().getDecorView(), true);
        Dialog probe = ShadowDialog.getLatestDialog();
        assertTrue(probeShowing());
        // Rebinding to another view of the same window keeps the probe dialog already shown.
        adapter.bind(activity, activity.findViewById(android.R.id.content));
        assertSame(probe, ShadowDialog.getLatestDialog());
        adapter.onProviderVideoResumeRequest();
        assertFalse(probeShowing());
        host.pause();
        // While paused the request shows nothing; rebinding after resume brings the probe up.
        adapter.onProviderVideoPauseRequest();
        assertFalse(probeShowing());
        host.resume();
        adapter.bind(activity, source);
        assertTrue(probeShowing());
    }

    @Test
    public void surfaceFocusGroupCoversItsWindows() {
        View decor = activity.getWindow().getDecorView();
        SurfaceWindowFocus group = SurfaceWindowFocus.find(source);
        assertSame(group, SurfaceWindowFocus.find(decor));
        assertNull(SurfaceWindowFocus.find(null));
        Dialog dialog = new Dialog(activity);
        dialog.show();
        View dialogDecor = dialog.getWindow().getDecorView();
        // A focused dialog window counts only while added to the group; after removal the decor's
        // focus alone decides hasFocus.
        focus(dialogDecor, true);
        assertFalse(group.hasFocus());
        group.addWindow(dialogDecor);
        assertTrue(group.hasFocus());
        group.removeWindow(dialogDecor);
        focus(decor, true);
        assertTrue(group.hasFocus());
        focus(decor, false);
        assertFalse(group.hasFocus());
    }

    @Test
    public void releaseStopsEverything() {
        SelfRenderIntentAdapter adapter = bound(true);
        adapter.onProviderClickObserved(1);
        adapter.onProviderVideoPauseRequest();
        // release dismisses the probe and disarms the observed click, so neither the pause nor the
        // 5 s idle emits anything.
        adapter.release();
        assertFalse(probeShowing());
        host.pause();
        idle(5_000);
        // After release every entry point is inert: no click, no probe, id 0 and no events.
        adapter.onProviderClickRequest(2, 1, source, null);
        adapter.onProviderVideoPauseRequest();
        assertEquals(0, adapter.onProviderClickObserved(1));
        assertFalse(probeShowing());
        assertEquals(0, clicks);
        assertTrue(events.isEmpty());
    }
}
