/*
 * Drives the exit guard for one provider reward ad. It prepares a Core WebAssembly instance, waits
 * until Core is ready and the provider has been shown, then starts a capsule host both in this
 * process and through the remote bridge, and forwards provider and host events into Core as JSON.
 * Start-up runs through start, loadWasm, prepare and prepareOnRuntime in turn, and ends by setting
 * coreReady on the main thread. Core callbacks and event completions go through one
 * CallbackDeliveryQueue, so each one finishes, including an asynchronous reward verification,
 * before the next begins. The first host to attach is pinned by pid, and every failure path
 * funnels into dispose.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import com.tapsdk.tapad.internal.runtime.CoreMediationTelemetryBridge;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmAdInstance;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.WasmRuntimeController;
import com.tapsdk.tapad.internal.selfrender.ProviderRewardLoadFacts;
import com.tapsdk.tapad.internal.selfrender.ProviderRewardSession;
import com.tapsdk.tapad.internal.selfrender.RewardCapsuleHost;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges one provider reward ad to the Core exit-guard instance and to a reward capsule host,
 * either in this process or in a remote one. State is mutated on the main thread. Runtime-queue
 * work checks disposed and publishes instanceRef, which is why both fields are volatile.
 */
final class ProviderExitGuardPresenter implements RewardCapsuleHost.Callback, RewardCapsuleProcessBridge.OwnerCallback {
    private static final String TAG = "ProviderExitGuardPresenter";
    /**
     * Exported Core function names. prepare requires both before any instance is created: FN_LOAD
     * is called once with the load config, and FN_EVENT is called for every forwarded event.
     */
    private static final String FN_LOAD = "ad_load_provider_exit_guard_instance";
    private static final String FN_EVENT = "ad_provider_reward_event_instance";
    private static final String CORE_MEDIATION_STATUS_CALLBACK = "onCoreMediationStatusEvent";
    /**
     * Values written into the "kind" field of each event JSON sent through FN_EVENT.
     */
    private static final int EVENT_SHOWN = 3;
    private static final int EVENT_CLICKED = 4;
    private static final int EVENT_EXIT_GUARD_CLICKED = 19;
    private static final int EVENT_EXIT_GUARD_CLOSE_RESULT = 20;
    private static final int EVENT_EXIT_GUARD_HOST_ATTACHED = 21;
    private static final int EVENT_PROVIDER_CLOSED = 22;

    private final Context context;
    private final WeakReference<Activity> launchActivity;
    private final ProviderRewardLoadFacts loadFacts;
    private final OrderedHostEvents hostEvents;
    /**
     * The pid prefix plus a random UUID gives each presenter its own key in the RewardCapsuleHost
     * and bridge singletons, so two presenters never share host state.
     */
    private final String sessionId = Process.myPid() + "-" + UUID.randomUUID();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Serializes Core callbacks and sendEvent completions on the main thread, so they are handled
     * strictly one after another in arrival order.
     */
    private final CallbackDeliveryQueue callbackDelivery = new CallbackDeliveryQueue();

    private volatile boolean disposed;
    private boolean coreReady;
    private boolean providerShown;
    private boolean hostStarted;
    private boolean shownSent;
    private boolean closeRequested;
    private long providerShownAtMs;
    /**
     * -1 means no host has attached yet. While no host is selected, render and close go to both
     * the local and the remote host; once a pid is pinned, they go only to that side.
     */
    private int selectedHostPid = -1;
    /**
     * Set while a provider close waits for Core. providerCloseCompletion holds the caller's
     * runnable until completeProviderCloseEvaluation runs it exactly once.
     */
    private boolean providerCloseEvaluationPending;
    private Runnable providerCloseCompletion;
    /**
     * Written on the runtime queue and read on the main thread, hence volatile. A weak reference
     * means instance() also yields null if the instance has been collected.
     */
    private volatile WeakReference<WasmAdInstance> instanceRef = new WeakReference<>(null);

    /**
     * Construction and start are combined so a caller can never hold an unstarted presenter.
     * Loading continues asynchronously, so the returned presenter is not yet Core-ready.
     */
    public static ProviderExitGuardPresenter prepare(
            Activity activity,
            ProviderRewardLoadFacts loadFacts,
            OrderedHostEvents hostEvents) {
        ProviderExitGuardPresenter presenter = new ProviderExitGuardPresenter(activity, loadFacts, hostEvents);
        presenter.start();
        return presenter;
    }

    private ProviderExitGuardPresenter(
            Activity activity,
            ProviderRewardLoadFacts loadFacts,
            OrderedHostEvents hostEvents) {
        // Only the application context is kept long-term; the activity is held weakly. A null
        // activity gives a null context, and start then disposes at once.
        this.context = activity != null ? activity.getApplicationContext() : null;
        this.launchActivity = new WeakReference<>(activity);
        this.loadFacts = loadFacts;
        this.hostEvents = hostEvents;
    }

    private void start() {
        // Any missing input disposes immediately without touching the Core runtime, which leaves
        // every later public call a no-op.
        if (context == null || loadFacts == null || hostEvents == null) {
            dispose();
            return;
        }
        runOnMain(() -> {
            if (disposed) {
                return;
            }
            // Initialization is requested first, and then readiness is checked separately. Either
            // failure disposes the presenter.
            if (!WasmRuntimeController.getInstance().ensureRewardCoreInitialized(context)) {
                failClosed("signed Core runtime is unavailable");
                return;
            }
            DirichletRuntime runtime = DirichletRuntime.getInstance();
            if (!runtime.isReady()) {
                failClosed("signed Core runtime is unavailable");
                return;
            }
            loadWasm(runtime);
        });
    }

    private void loadWasm(DirichletRuntime runtime) {
        runtime.loadModuleFromBundle("core", "core/module.wasm", "core",
                new DirichletRuntime.ModuleLoadCallback() {
                    @Override
                    public void onSuccess(WasmModule module) {
                        prepare(runtime, module);
                    }

                    @Override
                    public void onError(Exception exception) {
                        failClosed("signed Core bundle could not be loaded");
                    }
                });
    }

    private void prepare(DirichletRuntime runtime, WasmModule module) {
        // disposed is checked here too, because the module may finish loading after dispose has
        // already run.
        if (disposed || !module.hasFunction(FN_LOAD) || !module.hasFunction(FN_EVENT)) {
            failClosed("provider exit-guard exports are unavailable");
            return;
        }
        // A false return means the queue did not accept the task, so prepareOnRuntime will never
        // run and the presenter must dispose itself.
        boolean queued = runtime.runOnRuntimeQueue(() -> prepareOnRuntime(module));
        if (!queued) {
            failClosed("Core runtime queue is unavailable");
        }
    }

    private void prepareOnRuntime(WasmModule module) {
        try {
            // Every Core callback for this instance is routed through onCallback, which hops to
            // the main thread.
            WeakReference<WasmAdInstance> created = WasmAdInstance.create(
                    module,
                    (type, json) -> onCallback(type, json));
            WasmAdInstance instance = created.get();
            // dispose may have run on the main thread while the instance was being created. A
            // fresh instance is then disposed here, because nothing else holds it.
            if (instance == null || disposed) {
                if (instance != null) {
                    instance.dispose();
                }
                failClosed("Core exit-guard instance could not be created");
                return;
            }
            // Publishing before the second disposed check closes a race: if disposeOnMain ran just
            // before this write, it read a null reference and could not dispose the instance, so
            // the check below cleans it up instead.
            instanceRef = created;
            if (disposed) {
                instance.dispose();
                instanceRef = new WeakReference<>(null);
                return;
            }
            // Core answers with a status code: 1 accepts the config, 0 makes the presenter dispose
            // without the failure path, and any other value goes through failClosed.
            int status = module.callIntSync(FN_LOAD, instance.instanceId(), loadMeta().toString());
            if (status == 0) {
                dispose();
                return;
            }
            if (status != 1) {
                failClosed("Core rejected exit-guard config: " + status);
                return;
            }
            // coreReady and the host flags are main-thread state, so the ready flag is set in a
            // posted task that re-checks disposed.
            main.post(() -> {
                if (disposed) {
                    return;
                }
                coreReady = true;
                maybeStartHost();
            });
        } catch (Throwable error) {
            // Catches Throwable, including a JSONException from loadMeta and errors from the
            // synchronous Core call.
            failClosed("Core exit-guard preparation failed");
        }
    }

    private JSONObject loadMeta() throws JSONException {
        return loadFacts.toJson();
    }

    public void onProviderShown() {
        // This does not check disposed itself; maybeStartHost rejects a disposed presenter.
        runOnMain(() -> {
            providerShown = true;
            // elapsedRealtime is monotonic, and it is sent to Core as monotonic_ms with the shown
            // event.
            providerShownAtMs = SystemClock.elapsedRealtime();
            maybeStartHost();
        });
    }

    private void maybeStartHost() {
        // Readiness and the shown signal can arrive in either order, and whichever comes second
        // starts the host. hostStarted makes the start happen once.
        if (disposed || !coreReady || !providerShown || hostStarted) {
            return;
        }
        hostStarted = true;
        RewardCapsuleProcessBridge bridge = RewardCapsuleProcessBridge.getInstance();
        // The owner is registered before startRemote so that remote attach and click callbacks can
        // reach this presenter.
        bridge.registerOwner(sessionId, this);
        if (!shownSent) {
            shownSent = true;
            JSONObject event = new JSONObject();
            try {
                event.put("kind", EVENT_SHOWN);
                event.put("monotonic_ms", Math.max(0L, providerShownAtMs));
            } catch (Exception ignored) {
                return;
            }
            sendEvent(event, null);
        }
        // Both a local host and a remote host are started. The first one to report attachment is
        // pinned by selectHost, and the other is ignored or stopped.
        RewardCapsuleHost.getInstance().start(context, sessionId, launchActivity.get(), this);
        bridge.startRemote(context, sessionId);
    }

    public void onProviderClicked() {
        runOnMain(() -> {
            // Clicks that arrive before the host has started are not forwarded to Core.
            if (!disposed && hostStarted) {
                sendEvent(EVENT_CLICKED);
            }
        });
    }

    /**
     * A null completion is ignored. Any other completion runs exactly once: immediately when no
     * evaluation is possible, otherwise after Core evaluates, after the event call returns, or at
     * dispose.
     */
    public void onProviderClosed(Runnable completion) {
        runOnMain(() -> {
            if (completion == null) {
                return;
            }
            // If a close is already pending, a second close runs its own completion at once and
            // leaves the held completion in place.
            if (disposed || closeRequested || !coreReady || providerCloseEvaluationPending) {
                completion.run();
                return;
            }
            providerCloseEvaluationPending = true;
            providerCloseCompletion = completion;
            JSONObject event = hostFact(null);
            try {
                event.put("kind", EVENT_PROVIDER_CLOSED);
            } catch (Exception ignored) {
                completeProviderCloseEvaluation();
                return;
            }
            // Two paths can finish the evaluation: Core's onRewardFallbackProviderCloseEvaluated
            // callback or the FN_EVENT call returning. The pending flag turns whichever arrives
            // second into a no-op.
            sendEvent(event, this::completeProviderCloseEvaluation);
        });
    }

    /**
     * Idempotent through providerCloseEvaluationPending. State is cleared before the completion
     * runs, so a re-entrant call from inside the completion finds nothing pending.
     */
    private void completeProviderCloseEvaluation() {
        if (!providerCloseEvaluationPending) {
            return;
        }
        providerCloseEvaluationPending = false;
        Runnable completion = providerCloseCompletion;
        providerCloseCompletion = null;
        if (completion != null) {
            completion.run();
        }
    }

    @Override
    public void onHostAttached(RewardCapsuleHost.HostEvent event) {
        // A local host is identified by this process's pid. If a different pid was selected first,
        // this attach is dropped.
        if (!selectHost(Process.myPid())) {
            return;
        }
        JSONObject value = hostFact(event);
        try {
            value.put("kind", EVENT_EXIT_GUARD_HOST_ATTACHED);
        } catch (Exception ignored) {
            return;
        }
        sendEvent(value, null);
    }

    @Override
    public void onHostClick(RewardCapsuleHost.HostEvent event) {
        // Click, close, pause and resume from a host count only after that pid has won selectHost.
        if (!isSelectedHost(Process.myPid())) {
            return;
        }
        sendEvent(EVENT_EXIT_GUARD_CLICKED);
    }

    @Override
    public void onCloseResult(RewardCapsuleHost.HostEvent event, boolean confirmed, String reason) {
        if (!isSelectedHost(Process.myPid())) {
            return;
        }
        handleCloseResult(hostFact(event), confirmed, reason);
    }

    @Override
    public void onHostPaused(RewardCapsuleHost.HostEvent event) {
        if (!isSelectedHost(Process.myPid())) {
            return;
        }
        // Host pause and resume are passed to the runtime by instance id, so Core can follow the
        // host's visibility.
        WasmAdInstance instance = instance();
        if (instance != null) {
            DirichletRuntime.getInstance().triggerPause(instance.instanceId());
        }
    }

    @Override
    public void onHostResumed(RewardCapsuleHost.HostEvent event) {
        if (!isSelectedHost(Process.myPid())) {
            return;
        }
        WasmAdInstance instance = instance();
        if (instance != null) {
            DirichletRuntime.getInstance().triggerResume(instance.instanceId());
        }
    }

    @Override
    public void onRemoteHostAttached(RewardCapsuleProcessBridge.RemoteEvent remote) {
        // Remote events carry the remote process pid, which competes with the local pid in
        // selectHost.
        if (remote == null || !selectHost(remote.remotePid)) {
            return;
        }
        JSONObject value = remoteHostFact(remote);
        try {
            value.put("kind", EVENT_EXIT_GUARD_HOST_ATTACHED);
        } catch (Exception ignored) {
            return;
        }
        sendEvent(value, null);
    }

    @Override
    public void onRemoteHostClick(RewardCapsuleProcessBridge.RemoteEvent remote) {
        if (remote == null || !isSelectedHost(remote.remotePid)) {
            return;
        }
        sendEvent(EVENT_EXIT_GUARD_CLICKED);
    }

    @Override
    public void onRemoteCloseResult(
            RewardCapsuleProcessBridge.RemoteEvent remote,
            boolean confirmed,
            String reason) {
        if (remote == null || !isSelectedHost(remote.remotePid)) {
            return;
        }
        handleCloseResult(remoteHostFact(remote), confirmed, reason);
    }

    @Override
    public void onRemoteHostPaused(RewardCapsuleProcessBridge.RemoteEvent remote) {
        if (remote == null || !isSelectedHost(remote.remotePid)) {
            return;
        }
        WasmAdInstance instance = instance();
        if (instance != null) {
            DirichletRuntime.getInstance().triggerPause(instance.instanceId());
        }
    }

    @Override
    public void onRemoteHostResumed(RewardCapsuleProcessBridge.RemoteEvent remote) {
        if (remote == null || !isSelectedHost(remote.remotePid)) {
            return;
        }
        WasmAdInstance instance = instance();
        if (instance != null) {
            DirichletRuntime.getInstance().triggerResume(instance.instanceId());
        }
    }

    /**
     * This may be called on the runtime thread. The early disposed check avoids posting work that
     * would be dropped anyway, and the check inside the delivery repeats it on the main thread.
     */
    private void onCallback(String type, String json) {
        if (disposed) {
            return;
        }
        runOnMain(() -> callbackDelivery.enqueue(done -> {
            if (disposed) {
                done.run();
                return;
            }
            JSONObject payload = json(json);
            if ("onRewardVerify".equals(type)) {
                // Reward verification finishes asynchronously through the host. done is wrapped in
                // runOnMain so the queue always advances on the main thread, whichever thread the
                // host calls it from.
                handleRewardCallback(payload, () -> runOnMain(done));
                return;
            }
            // The finally block releases the queue even if a handler throws, so later callbacks
            // are not stalled.
            try {
                handleCallback(type, payload);
            } finally {
                done.run();
            }
        }));
    }

    private void handleCallback(String type, JSONObject payload) {
        if (disposed) {
            return;
        }
        if (CORE_MEDIATION_STATUS_CALLBACK.equals(type)) {
            CoreMediationTelemetryBridge.report(payload);
            return;
        }
        if ("onRewardFallbackCapsuleShow".equals(type)) {
            render(payload);
            return;
        }
        if ("onRewardFallbackCapsuleUpdate".equals(type)) {
            render(payload);
            return;
        }
        if ("onRewardFallbackCountdownComplete".equals(type)) {
            render(payload);
            return;
        }
        if ("onRewardFallbackProviderCloseEvaluated".equals(type)) {
            completeProviderCloseEvaluation();
            return;
        }
        // Only the first onAdClose acts. closeRequested also makes later onProviderClosed calls
        // complete immediately.
        if (!"onAdClose".equals(type) || closeRequested) {
            return;
        }
        closeRequested = true;
        // Routing rule: with no host selected (pid -1), both the local and the remote close run.
        // With the local pid selected, only the local close runs; with a remote pid selected, only
        // the remote close runs.
        if (selectedHostPid <= 0 || selectedHostPid == Process.myPid()) {
            RewardCapsuleHost.getInstance().close(context, sessionId);
        }
        if (selectedHostPid <= 0 || selectedHostPid != Process.myPid()) {
            RewardCapsuleProcessBridge.getInstance().closeRemote(context, sessionId);
        }
    }

    private void handleRewardCallback(JSONObject payload, Runnable done) {
        try {
            // opt returns null for a missing key, which the instanceof checks below reject.
            Object success = payload.opt("success");
            Object rewardAmount = payload.opt("amount");
            Object rewardName = payload.opt("name");
            Object errorCode = payload.opt("code");
            Object errorMessage = payload.opt("message");
            Object rewardSource = payload.opt("reward_source");
            // All six fields must have exactly these JSON types. Otherwise the callback is
            // dropped, but done still runs so the queue moves on.
            if (!(success instanceof Boolean)
                    || !(rewardAmount instanceof Number)
                    || !(rewardName instanceof String)
                    || !(errorCode instanceof Number)
                    || !(errorMessage instanceof String)
                    || !(rewardSource instanceof String)) {
                done.run();
                return;
            }
            long amount = ((Number) rewardAmount).longValue();
            long code = ((Number) errorCode).longValue();
            // The values are range-checked before the int cast. For example, an amount of
            // 3000000000 exceeds 2147483647 and is dropped instead of wrapping to a negative
            // number.
            if (amount < Integer.MIN_VALUE || amount > Integer.MAX_VALUE
                    || code < Integer.MIN_VALUE || code > Integer.MAX_VALUE) {
                done.run();
                return;
            }
            // hostEvents now owns done, and the delivery queue stays blocked until the
            // implementation calls it.
            hostEvents.onRewardVerified(
                    (Boolean) success,
                    (int) amount,
                    (String) rewardName,
                    (int) code,
                    (String) errorMessage,
                    (String) rewardSource,
                    done);
        } catch (Throwable ignored) {
            done.run();
        }
    }

    /**
     * argument carries 1 for confirmed and 0 otherwise, and message is an empty string when reason
     * is null. A JSON failure disposes the presenter.
     */
    private void handleCloseResult(JSONObject base, boolean confirmed, String reason) {
        JSONObject value = base != null ? base : new JSONObject();
        try {
            value.put("kind", EVENT_EXIT_GUARD_CLOSE_RESULT);
            value.put("argument", confirmed ? 1 : 0);
            value.put("message", safe(reason));
        } catch (Exception ignored) {
            dispose();
            return;
        }
        // This runs after Core has processed the result. A confirmed close notifies hostEvents; a
        // declined one disposes. Both are skipped if the presenter was disposed in the meantime.
        sendEvent(value, () -> {
            if (confirmed) {
                hostEvents.onExitGuardClosed();
            } else {
                dispose();
            }
        });
    }

    /**
     * Uses the same local/remote routing as onAdClose, so an unselected session renders on both
     * hosts.
     */
    private void render(JSONObject payload) {
        if (selectedHostPid <= 0 || selectedHostPid == Process.myPid()) {
            RewardCapsuleHost.getInstance().render(context, sessionId, payload);
        }
        if (selectedHostPid <= 0 || selectedHostPid != Process.myPid()) {
            RewardCapsuleProcessBridge.getInstance().renderRemote(context, sessionId, payload);
        }
    }

    private void sendEvent(int kind) {
        JSONObject event = new JSONObject();
        try {
            event.put("kind", kind);
        } catch (Exception ignored) {
            return;
        }
        sendEvent(event, null);
    }

    /**
     * Without a live instance, the completion is still scheduled, so callers waiting on it are not
     * left hanging. The integer result of FN_EVENT is not inspected.
     */
    private void sendEvent(JSONObject event, Runnable completion) {
        WasmAdInstance instance = instance();
        if (instance == null) {
            enqueueCompletion(completion);
            return;
        }
        instance.module().callInt(
                FN_EVENT,
                result -> enqueueCompletion(completion),
                instance.instanceId(),
                event.toString());
    }

    /**
     * Completions share the queue with Core callbacks, so they run only after earlier deliveries
     * have finished. They are skipped once the presenter is disposed.
     */
    private void enqueueCompletion(Runnable completion) {
        if (completion == null) {
            return;
        }
        runOnMain(() -> callbackDelivery.enqueue(done -> {
            try {
                if (!disposed) {
                    completion.run();
                }
            } finally {
                done.run();
            }
        }));
    }

    /**
     * This may be called from any thread; the teardown itself always runs on the main thread.
     */
    public void dispose() {
        runOnMain(this::disposeOnMain);
    }

    private void disposeOnMain() {
        // Idempotent: a repeated dispose, for example after failClosed, returns at once.
        if (disposed) {
            return;
        }
        disposed = true;
        // Completions queued later are skipped by their own disposed check, so a pending provider
        // close completes here.
        callbackDelivery.clearPending();
        // clearPending drops queued deliveries but not the active one, which still releases the
        // queue through its own done.
        completeProviderCloseEvaluation();
        RewardCapsuleHost.getInstance().stop(context, sessionId);
        RewardCapsuleProcessBridge bridge = RewardCapsuleProcessBridge.getInstance();
        bridge.stopRemote(context, sessionId);
        bridge.unregisterOwner(sessionId);
        // The reference is swapped to null before the instance is disposed, so instance() returns
        // null and later sendEvent calls skip Core.
        WasmAdInstance instance = instanceRef.get();
        instanceRef = new WeakReference<>(null);
        if (instance != null) {
            instance.dispose();
        }
    }

    /**
     * Every failure path becomes a dispose on the main thread.
     */
    private void failClosed(String ignored) {
        runOnMain(this::dispose);
    }

    /**
     * The first positive pid wins and is kept for good. For example, if remote pid 1234 attaches
     * first, it is selected and the local host is stopped; a later local attach with a different
     * pid then returns false.
     */
    private boolean selectHost(int pid) {
        if (disposed || pid <= 0) {
            return false;
        }
        if (selectedHostPid > 0) {
            return selectedHostPid == pid;
        }
        selectedHostPid = pid;
        RewardCapsuleProcessBridge.getInstance().selectHost(context, sessionId, pid);
        if (pid != Process.myPid()) {
            RewardCapsuleHost.getInstance().stop(context, sessionId);
        }
        return true;
    }

    private boolean isSelectedHost(int pid) {
        return !disposed && pid > 0 && selectedHostPid == pid;
    }

    /**
     * A null event yields an empty object, and a negative processId is written as 0.
     */
    private static JSONObject hostFact(RewardCapsuleHost.HostEvent event) {
        JSONObject value = new JSONObject();
        if (event == null) {
            return value;
        }
        try {
            value.put("remote_pid", Math.max(0, event.processId));
            value.put("remote_process_name", safe(event.processName));
            value.put("remote_activity_name", safe(event.activityName));
        } catch (Exception ignored) {
        }
        return value;
    }

    private static JSONObject remoteHostFact(RewardCapsuleProcessBridge.RemoteEvent event) {
        JSONObject value = new JSONObject();
        if (event == null) {
            return value;
        }
        try {
            value.put("remote_pid", Math.max(0, event.remotePid));
            value.put("remote_process_name", safe(event.remoteProcessName));
            value.put("remote_activity_name", safe(event.remoteActivityName));
        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * Returns null when the instance has been collected or is already disposed, so callers need
     * only one null check.
     */
    private WasmAdInstance instance() {
        WasmAdInstance instance = instanceRef.get();
        return instance == null || instance.isDisposed() ? null : instance;
    }

    /**
     * On the main thread the action runs inline, not posted, so main-thread callers see its
     * effects immediately and in call order.
     */
    private void runOnMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            main.post(action);
        }
    }

    /**
     * Null or malformed JSON becomes an empty object, and handlers then see every field as
     * missing.
     */
    private static JSONObject json(String value) {
        try {
            return new JSONObject(value != null ? value : "{}");
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private static String safe(String value) {
        return value != null ? value : "";
    }

    /**
     * onRewardVerified receives done, which releases the delivery queue. Until the implementation
     * runs it, no later Core callback or completion is delivered.
     */
    public interface OrderedHostEvents extends ProviderRewardSession.HostEvents {
        void onRewardVerified(
                boolean success,
                int rewardAmount,
                String rewardName,
                int errorCode,
                String errorMessage,
                String rewardSource,
                Runnable done);

        void onExitGuardClosed();
    }

    /**
     * A FIFO queue with at most one active delivery. A delivery stays active until its done runs.
     * The queue has no locking, and this presenter uses it only on the main thread.
     */
    public static final class CallbackDeliveryQueue {
        public interface Delivery {
            void deliver(Runnable done);
        }

        private final ArrayDeque<Delivery> pending = new ArrayDeque<>();
        private Delivery active;
        private boolean draining;

        public void enqueue(Delivery delivery) {
            pending.addLast(delivery);
            drain();
        }

        public void clearPending() {
            pending.clear();
        }

        /**
         * draining prevents nesting. When a delivery calls done synchronously, the nested drain
         * returns at once and the loop below picks up the next item. When done runs later,
         * draining is false and drain restarts.
         */
        private void drain() {
            if (draining) {
                return;
            }
            draining = true;
            try {
                while (active == null && !pending.isEmpty()) {
                    Delivery delivery = pending.removeFirst();
                    active = delivery;
                    // The delivered flag makes each done idempotent, so a second call cannot clear
                    // a later delivery that has become active.
                    final boolean[] delivered = new boolean[] { false };
                    Runnable done = () -> {
                        if (delivered[0]) {
                            return;
                        }
                        delivered[0] = true;
                        active = null;
                        drain();
                    };
                    try {
                        delivery.deliver(done);
                    } catch (RuntimeException | Error error) {
                        done.run();
                        throw error;
                    }
                }
            } finally {
                draining = false;
            }
        }
    }
}
