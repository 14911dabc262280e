/*
 * Tests ProviderExitGuardPresenter against singletons that record their calls as strings: the
 * capsule host in this process, the process bridge for hosts elsewhere, the runtime, and the
 * module the presenter loads into. prepare loads an instance on the runtime queue, and drain waits
 * for that queue and then idles the main looper. core injects callbacks through the last created
 * instance. sent lists the events sent to core with the instance prefix removed. The events
 * listener records what the presenter delivers and keeps each reward's done callback.
 */
package com.tapsdk.tapad.group.ads;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;

import com.tapsdk.tapad.group.ads.ProviderExitGuardPresenter.CallbackDeliveryQueue;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmAdInstance;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.WasmRuntimeController;
import com.tapsdk.tapad.internal.selfrender.ProviderRewardLoadFacts;
import com.tapsdk.tapad.internal.selfrender.RewardCapsuleHost;
import com.tapsdk.tapad.internal.selfrender.RewardCapsuleHost.HostEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ProviderExitGuardPresenterTest {
    /**
     * A valid reward payload. Tests derive bad variants from it: replacing "5" quotes the amount,
     * and replacing "0" turns code into 3000000000, beyond int range.
     */
    private static final String REWARD = "{\"success\":true,\"amount\":5,\"name\":\"gold\",\"code\":0,"
            + "\"message\":\"ok\",\"reward_source\":\"core\"}";
    private final RewardCapsuleHost host = RewardCapsuleHost.getInstance();
    private final RewardCapsuleProcessBridge bridge = RewardCapsuleProcessBridge.getInstance();
    private final DirichletRuntime runtime = DirichletRuntime.getInstance();
    private final List<String> seen = new ArrayList<>();
    private final List<Runnable> dones = new ArrayList<>();
    /**
     * A host in this process: it uses pid 100, the pid setUp gives the process.
     */
    private final HostEvent local = new HostEvent(100, "main", "A");
    private WasmModule module;
    /**
     * Reward deliveries keep their done callback, so the test decides when the next queued
     * callback may be delivered.
     */
    private final ProviderExitGuardPresenter.OrderedHostEvents events =
            new ProviderExitGuardPresenter.OrderedHostEvents() {
                @Override
                public void onRewardVerified(boolean success, int amount, String name, int code,
                        String message, String source, Runnable done) {
                    seen.add("reward " + success + amount + name + code + message + source);
                    dones.add(done);
                }

                @Override
                public void onExitGuardClosed() {
                    seen.add("closed");
                }
            };

    @Before
    public void setUp() {
        // Each test starts with empty call logs, an available and ready runtime, and a fresh
        // module as the bundle; anyPrepareFailureDisposes re-runs this per fault.
        ShadowProcess.setPid(100);
        host.calls.clear();
        bridge.calls.clear();
        runtime.calls.clear();
        WasmRuntimeController.getInstance().available = true;
        runtime.ready = true;
        runtime.bundle = module = new WasmModule();
    }

    /**
     * Prepares against a fresh activity with load facts {"ad":1}, then drains so the load has
     * happened before the test goes on.
     */
    private ProviderExitGuardPresenter prepare() throws Exception {
        ProviderExitGuardPresenter p = ProviderExitGuardPresenter.prepare(
                Robolectric.buildActivity(Activity.class).get(),
                new ProviderRewardLoadFacts(new JSONObject("{\"ad\":1}")), events);
        drain();
        return p;
    }

    /**
     * Returns a prepared, shown presenter with the startup calls cleared, so later assertions see
     * only what the test triggers.
     */
    private ProviderExitGuardPresenter started() throws Exception {
        ProviderExitGuardPresenter p = prepare();
        p.onProviderShown();
        host.calls.clear();
        bridge.calls.clear();
        module.calls.clear();
        return p;
    }

    /**
     * Waits up to 5 s for every task queued on the runtime before the latch, then runs the
     * main-looper work those tasks posted.
     */
    private void drain() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        runtime.runOnRuntimeQueue(latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> sent() {
        List<String> out = new ArrayList<>();
        String prefix = "ad_provider_reward_event_instance " + WasmAdInstance.last.instanceId() + " ";
        for (String call : module.calls) {
            out.add(call.replace(prefix, ""));
        }
        return out;
    }

    private void core(String type, String json) {
        WasmAdInstance.last.callback.onCallback(type, json);
    }

    @Test
    public void preparesOnRuntimeThreadAndStartsHostsOnceInEitherOrder() throws Exception {
        // The gate blocks the runtime queue, so prepare and show both happen before the load can
        // run.
        CountDownLatch gate = new CountDownLatch(1);
        runtime.runOnRuntimeQueue(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        WasmAdInstance before = WasmAdInstance.last;
        ProviderExitGuardPresenter p = ProviderExitGuardPresenter.prepare(
                Robolectric.buildActivity(Activity.class).get(),
                new ProviderRewardLoadFacts(new JSONObject("{\"ad\":1}")), events);
        // The kind-3 event must later carry this show time, not the time the blocked queue finally
        // ran.
        long shownAt = SystemClock.elapsedRealtime();
        p.onProviderShown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // While the queue is blocked, nothing is loaded, sent or started, even after 5 s of
        // main-looper time.
        assertTrue(before == WasmAdInstance.last && module.calls.isEmpty() && host.calls.isEmpty());
        gate.countDown();
        drain();
        int id = WasmAdInstance.last.instanceId();
        // Once the gate opens, the load call carries the new instance id and the load facts.
        assertEquals("ad_load_provider_exit_guard_instance " + id + " {\"ad\":1}", module.calls.remove(0));
        // A second show and a click: hosts start only once, and core gets one show event with the
        // saved time and one click event.
        p.onProviderShown();
        p.onProviderClicked();
        assertEquals(asList("start"), host.calls);
        assertEquals(asList("registerOwner", "startRemote"), bridge.calls);
        assertEquals(asList("{\"kind\":3,\"monotonic_ms\":" + shownAt + "}", "{\"kind\":4}"), sent());

        module.calls.clear();
        // Second presenter, click before show: the click starts nothing, the show then starts the
        // hosts, and only one event reaches core for the two calls.
        ProviderExitGuardPresenter q = prepare();
        module.calls.remove(0);
        q.onProviderClicked();
        assertEquals(asList("start"), host.calls);
        q.onProviderShown();
        assertEquals(asList("start", "start"), host.calls);
        assertEquals(1, sent().size());
    }

    @Test
    public void anyPrepareFailureDisposes() throws Exception {
        // Each fault breaks one thing prepare needs: a load answer of 0 or 2, a missing
        // reward-event export, no bundle, a runtime that is not ready, or one that is not
        // available.
        Runnable[] faults = {
            () -> module.loadAnswer = 0,
            () -> module.loadAnswer = 2,
            () -> module.functions.remove("ad_provider_reward_event_instance"),
            () -> runtime.bundle = null,
            () -> runtime.ready = false,
            () -> WasmRuntimeController.getInstance().available = false,
        };
        // setUp runs again per fault, so each case has exactly one thing broken; in every case
        // showing only stops the host and the instance ends disposed.
        for (Runnable fault : faults) {
            setUp();
            fault.run();
            prepare().onProviderShown();
            assertEquals(asList("stop"), host.calls);
            assertTrue(WasmAdInstance.last.isDisposed());
        }
    }

    @Test
    public void firstAttachedHostIsSelectedAndDrivesCore() throws Exception {
        started();
        // A host in another process, pid 200.
        RewardCapsuleProcessBridge.RemoteEvent remote = new RewardCapsuleProcessBridge.RemoteEvent(200, "r", "B");
        RewardCapsuleProcessBridge.OwnerCallback owner = bridge.owner;
        // The local host attaches first and is selected, so the remote attach and click that
        // follow are ignored. The local click, pause, resume and close result drive core; pause
        // and resume go to the runtime with the instance id.
        host.callback.onHostAttached(local);
        owner.onRemoteHostAttached(remote);
        owner.onRemoteHostClick(remote);
        host.callback.onHostClick(local);
        host.callback.onHostPaused(local);
        host.callback.onHostResumed(local);
        host.callback.onCloseResult(local, true, null);
        int id = WasmAdInstance.last.instanceId();
        String fact = "{\"remote_pid\":100,\"remote_process_name\":\"main\",\"remote_activity_name\":\"A\",";
        assertEquals(asList(fact + "\"kind\":21}", "{\"kind\":19}",
                fact + "\"kind\":20,\"argument\":1,\"message\":\"\"}"), sent());
        assertEquals(asList("selectHost 100"), bridge.calls);
        assertEquals(asList("pause " + id, "resume " + id), runtime.calls);
        // The closed callback is not delivered inline; it arrives only after the queue is drained.
        assertTrue(seen.isEmpty());
        drain();
        assertEquals(asList("closed"), seen);

        // Second round: a remote host attaching first is selected and the local host is stopped. A
        // failed remote close result disposes the instance only after draining, and the bridge
        // then stops and unregisters.
        started();
        bridge.owner.onRemoteHostAttached(remote);
        assertEquals(asList("stop"), host.calls);
        bridge.owner.onRemoteCloseResult(remote, false, "no");
        assertTrue(!WasmAdInstance.last.isDisposed());
        drain();
        assertTrue(WasmAdInstance.last.isDisposed());
        assertEquals(asList("selectHost 200", "stopRemote", "unregisterOwner"), bridge.calls);
    }

    @Test
    public void coreCallbacksAreHandledOneAtATimeInOrder() throws Exception {
        started();
        // With no host attached yet, a render goes both to the local host and across the bridge.
        core("onRewardFallbackCapsuleShow", "{\"s\":1}");
        assertEquals(asList("render {\"s\":1}"), host.calls);
        assertEquals(asList("renderRemote {\"s\":1}"), bridge.calls);
        // Once the local host is attached, renders go to it alone.
        host.callback.onHostAttached(local);
        bridge.calls.clear();
        // The string amount and the out-of-range code are dropped, and only the valid reward is
        // delivered.
        core("onRewardVerify", REWARD.replace("5", "\"5\""));
        core("onRewardVerify", REWARD.replace("0", "3000000000"));
        core("onRewardVerify", REWARD);
        core("onRewardFallbackCapsuleUpdate", "{\"u\":1}");
        core("onRewardFallbackCountdownComplete", "{\"c\":1}");
        core("onAdClose", "{}");
        core("onAdClose", "{}");
        // The reward holds the queue: everything after it waits, so only the first render has
        // happened and no close.
        assertEquals(asList("reward true5gold0okcore"), seen);
        assertEquals(1, host.calls.size());
        // Running done releases the queue: both renders, then a single close for the two onAdClose
        // callbacks.
        dones.get(0).run();
        assertEquals(asList("render {\"s\":1}", "render {\"u\":1}", "render {\"c\":1}", "close"), host.calls);
        assertTrue(bridge.calls.isEmpty());
    }

    @Test
    public void providerCloseEvaluatesOnceAndDisposeDropsQueued() throws Exception {
        // Two close requests share one evaluation: one kind-22 event is sent, and when core
        // answers both callbacks run, most recent first.
        ProviderExitGuardPresenter p = started();
        p.onProviderClosed(() -> seen.add("c1"));
        p.onProviderClosed(() -> seen.add("c2"));
        core("onRewardFallbackProviderCloseEvaluated", "{}");
        assertEquals(asList("c2", "c1"), seen);
        // A close request after the evaluation has answered starts a new one, hence the second
        // kind-22 event.
        p.onProviderClosed(() -> seen.add("c3"));
        drain();
        core("onRewardFallbackProviderCloseEvaluated", "{}");
        assertEquals(asList("c2", "c1", "c3"), seen);
        assertEquals(asList("{\"kind\":22}", "{\"kind\":22}"), sent());

        // The reward holds the queue, so the update waits. dispose runs the pending close c4 at
        // once and is safe to repeat. It drops the queued update, so releasing done and later
        // callbacks reach no host and only one stop is seen.
        core("onRewardVerify", REWARD);
        core("onRewardFallbackCapsuleUpdate", "{}");
        p.onProviderClosed(() -> seen.add("c4"));
        p.dispose();
        p.dispose();
        assertEquals("c4", seen.get(seen.size() - 1));
        dones.get(0).run();
        core("onRewardFallbackCapsuleUpdate", "{}");
        assertEquals(asList("stop"), host.calls);
        assertTrue(WasmAdInstance.last.isDisposed());
    }

    @Test
    public void deliveryQueueIsFifoOneAtATime() {
        // Entries run one at a time: each starts only when the one before calls done, and a second
        // done call does not advance again. b calls done itself, so c follows at once, while d
        // waits on c.
        CallbackDeliveryQueue queue = new CallbackDeliveryQueue();
        queue.enqueue(done -> {
            seen.add("a");
            dones.add(done);
        });
        queue.enqueue(done -> {
            seen.add("b");
            done.run();
        });
        queue.enqueue(done -> {
            seen.add("c");
            dones.add(done);
        });
        queue.enqueue(done -> seen.add("d"));
        assertEquals(asList("a"), seen);
        dones.get(0).run();
        dones.get(0).run();
        assertEquals(asList("a", "b", "c"), seen);
        // clearPending drops the waiting d, so releasing c runs nothing, and the next entry runs
        // right away.
        queue.clearPending();
        dones.get(1).run();
        queue.enqueue(done -> seen.add("e"));
        assertEquals(asList("a", "b", "c", "e"), seen);
    }
}
