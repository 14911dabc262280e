/*
 * Tracks whether a provider ad action really takes the user away from the bound activity and back
 * again, and reports each outcome to a ProviderEventSink. bind attaches to an activity, registers
 * this object for its Application's lifecycle callbacks and adds a window-focus listener. Click
 * and motion requests arm an interaction with a five-second timeout. A pause or focus loss moves
 * it to AWAY, and a later resume or focus gain reports the return. A media pause request shows a
 * transparent 1px dialog that takes focus from the host window. Most public entry points re-post
 * themselves to the main looper, so shared state is changed on the main thread, and release turns
 * later requests into no-ops.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.tapsdk.tapad.internal.runtime.plugin.SurfaceWindowFocus;

import java.lang.ref.WeakReference;
import java.util.List;

final class SelfRenderIntentAdapter implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "SelfRenderIntentAdapter";
    /**
     * If an armed interaction has not gone AWAY within this many milliseconds, it is cleared and
     * reported as not started.
     */
    private static final long INTERACTION_ARM_TIMEOUT_MS = 5_000L;
    private static final int PAUSE_PROBE_SIZE_PX = 1;
    /**
     * Interaction ids made up for clicks seen through provider callbacks cycle inside this range.
     * The counter is incremented before use, so the first id handed out is MIN + 1.
     */
    private static final int PROVIDER_CALLBACK_INTERACTION_ID_MIN = 1_000_000_000;
    private static final int PROVIDER_CALLBACK_INTERACTION_ID_MAX = 2_000_000_000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ProviderEventSink eventSink;
    private final boolean rewardFormat;

    /**
     * Weak references keep the activity and the observed decor view from being held here after
     * they go away. A null referent means nothing is bound or observed.
     */
    private WeakReference<Activity> rewardActivity = new WeakReference<>(null);
    private WeakReference<View> interactionFocusView = new WeakReference<>(null);
    /**
     * Moves IDLE to ARMED on a request, ARMED to AWAY on pause or focus loss, and back to IDLE on
     * return, timeout, failure or release.
     */
    private InteractionState interactionState = InteractionState.IDLE;
    /**
     * Zero means no interaction is active; any positive value is the id being tracked.
     */
    private int activeInteractionId;
    private int nextProviderCallbackInteractionId = PROVIDER_CALLBACK_INTERACTION_ID_MIN;
    private SurfaceWindowFocus surfaceWindowFocus;
    private Application registeredApplication;
    private Dialog pauseProbeWindow;
    private boolean hostPaused;
    private boolean mediaPauseRequested;
    /**
     * Set by the last pause request; false stops the visible probe dialog from being shown.
     */
    private boolean pauseProbeAllowed = true;
    private boolean released;

    /**
     * A single listener instance, so the same reference can later be passed to
     * removeOnWindowFocusChangeListener.
     */
    private final ViewTreeObserver.OnWindowFocusChangeListener interactionFocusListener =
            this::onInteractionWindowFocusChanged;

    public interface MotionAction {
        boolean perform();
    }

    public enum InteractionState {
        IDLE,
        ARMED,
        AWAY
    }

    public SelfRenderIntentAdapter(ProviderEventSink eventSink) {
        // Defaults to the reward format, which watches the activity window and never uses
        // SurfaceWindowFocus.
        this(eventSink, true);
    }

    public SelfRenderIntentAdapter(ProviderEventSink eventSink, boolean rewardFormat) {
        this.eventSink = eventSink;
        this.rewardFormat = rewardFormat;
    }

    public void bind(Activity activity) {
        bind(activity, null);
    }

    public void bind(Activity activity, View providerFocusView) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> bind(activity, providerFocusView));
            return;
        }
        if (released || !isUsable(activity)) {
            return;
        }
        Activity current = rewardActivity.get();
        SurfaceWindowFocus nextSurfaceWindowFocus =
                rewardFormat ? null : SurfaceWindowFocus.find(providerFocusView);
        // A probe dialog made for the previous activity or focus helper no longer fits, so it is
        // dismissed before rebinding.
        if (current != activity || surfaceWindowFocus != nextSurfaceWindowFocus) {
            dismissPauseProbeWindowOnMain();
        }
        rewardActivity = new WeakReference<>(activity);
        registerLifecycleCallbacks(activity.getApplication());
        // The paused flag belongs to the old activity, so it is reset only when the activity
        // really changes.
        if (current != activity) {
            hostPaused = false;
        }
        surfaceWindowFocus = nextSurfaceWindowFocus;
        // In the non-reward format, a showing probe dialog owns focus, so its window is observed
        // instead of the activity's.
        View observedWindow = rewardFormat
                ? activity.getWindow().getDecorView()
                : (pauseProbeWindow != null && pauseProbeWindow.isShowing()
                        ? pauseProbeWindow.getWindow().getDecorView()
                        : activity.getWindow().getDecorView());
        observeInteractionFocus(observedWindow);
        // Shows the probe again if a pause is still pending, for example after the dismissal above
        // during a rebind.
        if (mediaPauseRequested) {
            showPauseProbeWindowOnMain();
        }
    }

    public void onProviderClickRequest(
            int interactionId,
            int actionType,
            View observedSourceView,
            List<View> reportingViewList) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(
                    () -> onProviderClickRequest(
                            interactionId, actionType, observedSourceView, reportingViewList));
            return;
        }
        if (released) return;
        if (!isUsable(rewardActivity.get())) {
            emitClickRequestFailed(
                    interactionId,
                    actionType,
                    "Reward provider action surface is unavailable");
            return;
        }
        // Ids of zero or less are not tracked. Arming happens before the intent is performed, so a
        // pause or focus loss it triggers finds the state ARMED.
        if (interactionId > 0) {
            armInteraction(interactionId, "core_intent");
        }
        if (!ProviderMotionAction.performRewardIntent(
                actionType, observedSourceView, reportingViewList)) {
            // A failed bridge leaves nothing to track, so the armed state is dropped before the
            // failure is reported.
            if (interactionId > 0) {
                clearInteraction(interactionId);
            }
            emitClickRequestFailed(
                    interactionId,
                    actionType,
                    "Reward provider click bridge is unavailable");
            return;
        }
        if (interactionId > 0 && eventSink != null) {
            eventSink.accept(ProviderEvent.simple(25, interactionId));
        }
    }

    public void onProviderMotionRequest(int interactionId, int actionType, MotionAction action) {
        // Wraps the MotionAction so that a false result clears the armed interaction and reports a
        // failure, just like a failed click bridge.
        onProviderMotionRequest(interactionId, () -> {
            if (!action.perform()) {
                if (interactionId > 0) {
                    clearInteraction(interactionId);
                }
                emitClickRequestFailed(
                        interactionId,
                        actionType,
                        "Provider motion click bridge is unavailable");
            }
        });
    }

    public void onProviderMotionRequest(int interactionId, Runnable action) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> onProviderMotionRequest(interactionId, action));
            return;
        }
        if (released) return;
        if (!isUsable(rewardActivity.get())) {
            emitClickRequestFailed(
                    interactionId,
                    ProviderClickCallbacks.ACTION_MOTION,
                    "Provider action surface is unavailable");
            return;
        }
        // Arms before running the action, so focus changes the action causes are tracked. The
        // Runnable reports its own failures.
        if (interactionId > 0) {
            armInteraction(interactionId, "core_motion");
        }
        action.run();
    }

    /**
     * Returns the id to associate with a click seen through a provider callback, or 0 when it is
     * off the main thread, released, ineligible or unbound. This path does not re-post.
     */
    public int onProviderClickObserved(int actionType) {
        if (Looper.myLooper() != Looper.getMainLooper() || released) {
            return 0;
        }
        boolean eligible = rewardFormat
                ? ProviderClickCallbacks.isCompleteTemplateAction(actionType)
                : actionType > 0;
        if (!eligible || !isUsable(rewardActivity.get())) {
            return 0;
        }
        // While an interaction is armed, repeated callbacks reuse its id instead of starting a new
        // one.
        if (interactionState == InteractionState.ARMED && activeInteractionId > 0) {
            return activeInteractionId;
        }
        // Wraps at the top of the range: 1,000,000,000 gives 1,000,000,001, and 2,000,000,000
        // gives 1,000,000,000.
        nextProviderCallbackInteractionId =
                nextProviderCallbackInteractionId >= PROVIDER_CALLBACK_INTERACTION_ID_MAX
                        ? PROVIDER_CALLBACK_INTERACTION_ID_MIN
                        : nextProviderCallbackInteractionId + 1;
        armInteraction(
                nextProviderCallbackInteractionId,
                "provider_callback:" + actionType);
        return nextProviderCallbackInteractionId;
    }

    public void onProviderVideoPauseRequest() {
        onProviderVideoPauseRequest(true);
    }

    public void onProviderVideoPauseRequest(boolean allowVisibleProbe) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> onProviderVideoPauseRequest(allowVisibleProbe));
            return;
        }
        if (released) return;
        mediaPauseRequested = true;
        // The latest request decides whether the probe may show. Passing false leaves
        // mediaPauseRequested set but shows nothing.
        pauseProbeAllowed = allowVisibleProbe;
        showPauseProbeWindowOnMain();
    }

    public void onProviderVideoResumeRequest() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::onProviderVideoResumeRequest);
            return;
        }
        // Unlike pause, this is not gated on released, so a resume after release still clears the
        // flag and any dialog.
        mediaPauseRequested = false;
        dismissPauseProbeWindowOnMain();
    }

    public void release() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::release);
            return;
        }
        // The released check plus the flag make repeated release calls no-ops. State is cleared
        // before the references are dropped, so clearInteraction and dismissal can still reach the
        // current activity and view.
        if (released) return;
        released = true;
        mediaPauseRequested = false;
        clearInteraction(activeInteractionId);
        stopObservingInteractionFocus();
        dismissPauseProbeWindowOnMain();
        surfaceWindowFocus = null;
        rewardActivity = new WeakReference<>(null);
        if (registeredApplication != null) {
            registeredApplication.unregisterActivityLifecycleCallbacks(this);
            registeredApplication = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Callbacks arrive for every activity in the application, so only the bound one counts.
        if (released || !isBoundActivity(activity)) return;
        hostPaused = false;
        completeInteractionReturn("activity");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (released || !isBoundActivity(activity)) return;
        hostPaused = true;
        markInteractionAway("activity");
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Drops the binding without unregistering callbacks, so a later bind to another activity
        // can still reuse the registration.
        if (!isBoundActivity(activity)) return;
        rewardActivity = new WeakReference<>(null);
        clearInteraction(activeInteractionId);
        stopObservingInteractionFocus();
        dismissPauseProbeWindowOnMain();
    }

    /**
     * Losing focus moves an armed interaction to AWAY. Regaining focus completes one that is away.
     */
    public void onInteractionWindowFocusChanged(boolean hasFocus) {
        if (released) return;
        if (!hasFocus) {
            markInteractionAway("window");
            return;
        }
        completeInteractionReturn("window");
        // The probe needs surfaceWindowFocus.hasFocus(), so a pending pause is retried on a later
        // main-loop pass after focus returns.
        if (!rewardFormat && mediaPauseRequested) {
            mainHandler.post(this::showPauseProbeWindowOnMain);
        }
    }

    private void registerLifecycleCallbacks(Application application) {
        // Registers with at most one Application at a time, switching over when a rebind brings a
        // different one.
        if (registeredApplication == application) return;
        if (registeredApplication != null) {
            registeredApplication.unregisterActivityLifecycleCallbacks(this);
        }
        registeredApplication = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    private void observeInteractionFocus(View windowDecor) {
        // The listener is attached to at most one decor view, and re-observing the same view does
        // nothing.
        if (windowDecor == null || interactionFocusView.get() == windowDecor) {
            return;
        }
        stopObservingInteractionFocus();
        ViewTreeObserver observer = windowDecor.getViewTreeObserver();
        // If the observer is dead, nothing is attached and interactionFocusView stays cleared by
        // stopObservingInteractionFocus.
        if (!observer.isAlive()) {
            return;
        }
        observer.addOnWindowFocusChangeListener(interactionFocusListener);
        interactionFocusView = new WeakReference<>(windowDecor);
    }

    private void stopObservingInteractionFocus() {
        View current = interactionFocusView.get();
        interactionFocusView = new WeakReference<>(null);
        if (current == null) return;
        ViewTreeObserver observer = current.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.removeOnWindowFocusChangeListener(interactionFocusListener);
        }
    }

    private void armInteraction(int interactionId, String reason) {
        // Each call posts its own timeout. A timeout for an id that has since been replaced finds
        // a different activeInteractionId and does nothing.
        activeInteractionId = interactionId;
        interactionState = InteractionState.ARMED;
        mainHandler.postDelayed(
                () -> expireUnopenedInteraction(interactionId),
                INTERACTION_ARM_TIMEOUT_MS);
    }

    private void markInteractionAway(String reason) {
        if (interactionState != InteractionState.ARMED || activeInteractionId <= 0) {
            return;
        }
        interactionState = InteractionState.AWAY;
        // Only the non-reward format reports the away transition to the sink.
        if (!rewardFormat && eventSink != null) {
            eventSink.accept(ProviderEvent.simple(
                    28,
                    activeInteractionId));
        }
    }

    private void completeInteractionReturn(String reason) {
        if (interactionState != InteractionState.AWAY) {
            return;
        }
        // The id is read before clearInteraction resets it to 0, so it can still be reported.
        int returnedInteractionId = activeInteractionId;
        clearInteraction(returnedInteractionId);
        if (eventSink != null && returnedInteractionId > 0) {
            eventSink.accept(ProviderEvent.interactionReturned(returnedInteractionId));
        }
    }

    private void clearInteraction(int interactionId) {
        // A positive id clears only if it is the active one. For example, with 7 active, clear(5)
        // does nothing. An id of zero or less always clears.
        if (interactionId > 0 && activeInteractionId != interactionId) {
            return;
        }
        interactionState = InteractionState.IDLE;
        activeInteractionId = 0;
    }

    private void expireUnopenedInteraction(int interactionId) {
        // Fires only if the same interaction is still ARMED. One that went AWAY or was replaced is
        // left alone.
        if (activeInteractionId != interactionId || interactionState != InteractionState.ARMED) {
            return;
        }
        clearInteraction(interactionId);
        if (eventSink != null && !released) {
            eventSink.accept(ProviderEvent.interactionNotStarted(interactionId));
        }
    }

    private void emitClickRequestFailed(int interactionId, int actionType, String reason) {
        // Every event passes through this gate, so nothing is reported after release or without a
        // sink.
        if (eventSink != null && !released) {
            eventSink.accept(ProviderEvent.clickRequestFailed(
                    interactionId,
                    actionType,
                    reason));
        }
    }

    // Shows a transparent 1px dialog over the activity so the host window loses focus while media pause is requested.
    private void showPauseProbeWindowOnMain() {
        // Needs a pending pause that allows the probe, no dialog already showing, and a usable
        // activity.
        if (released || !mediaPauseRequested || !pauseProbeAllowed) {
            return;
        }
        if (pauseProbeWindow != null && pauseProbeWindow.isShowing()) {
            return;
        }
        Activity activity = rewardActivity.get();
        if (!isUsable(activity)) {
            return;
        }
        if (!rewardFormat) {
            // In the non-reward format, the probe is shown only while the host is not paused and
            // the provider surface holds focus.
            if (hostPaused) {
                return;
            }
            if (surfaceWindowFocus == null || !surfaceWindowFocus.hasFocus()) {
                return;
            }
        }

        View content = new View(activity);
        content.setBackgroundColor(Color.TRANSPARENT);
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // A 1x1 transparent content view keeps the dialog practically invisible.
        dialog.setContentView(content, new ViewGroup.LayoutParams(
                PAUSE_PROBE_SIZE_PX,
                PAUSE_PROBE_SIZE_PX));

        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // FLAG_NOT_TOUCH_MODAL lets touches outside the tiny window reach the activity underneath.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setWindowAnimations(0);
        // Captured as locals so the dismiss listener and error path undo exactly this
        // registration, even if the field changes later.
        SurfaceWindowFocus windowFocus = surfaceWindowFocus;
        View windowDecor = window.getDecorView();
        if (windowFocus != null) {
            windowFocus.addWindow(windowDecor);
        }
        dialog.setOnDismissListener(ignored -> {
            if (windowFocus != null) {
                windowFocus.removeWindow(windowDecor);
            }
            // Nulls the field only if it still points at this dialog, so dismissing an older
            // dialog cannot erase a newer one.
            if (pauseProbeWindow == dialog) {
                pauseProbeWindow = null;
            }
        });
        try {
            pauseProbeWindow = dialog;
            dialog.show();
            // Size, bottom-centre gravity and zero dim are applied to the window attributes after
            // show.
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = PAUSE_PROBE_SIZE_PX;
            params.height = PAUSE_PROBE_SIZE_PX;
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            params.x = 0;
            params.y = 0;
            params.dimAmount = 0f;
            window.setAttributes(params);
            // Focus tracking moves to the dialog's window while it is showing.
            observeInteractionFocus(window.getDecorView());
        } catch (WindowManager.BadTokenException error) {
            if (windowFocus != null) {
                windowFocus.removeWindow(windowDecor);
            }
            pauseProbeWindow = null;
        }
    }

    private void dismissPauseProbeWindowOnMain() {
        Dialog dialog = pauseProbeWindow;
        // The field is cleared first, so the dismiss listener sees a different dialog and the
        // state is reset even if the dialog was not showing.
        pauseProbeWindow = null;
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException ignored) {
        }
        // Focus tracking returns to the activity window once the probe is gone.
        Activity activity = rewardActivity.get();
        if (!released && isUsable(activity)) {
            observeInteractionFocus(activity.getWindow().getDecorView());
        }
    }

    private boolean isBoundActivity(Activity activity) {
        return activity != null && activity == rewardActivity.get();
    }

    private static boolean isUsable(Activity activity) {
        // An activity counts as usable only while it is neither finishing nor destroyed.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
