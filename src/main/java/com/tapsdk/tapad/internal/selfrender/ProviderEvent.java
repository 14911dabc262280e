/*
 * Immutable event record passed to a ProviderEventSink: a kind code, the interaction id it belongs
 * to, and, for a failed click request only, an action type and a reason. The named factories fix
 * the kind for the returned, not-started and click-failed cases, while simple accepts any kind.
 */
package com.tapsdk.tapad.internal.selfrender;

public final class ProviderEvent {
    // 25 (click performed) and 28 (user away) are the kinds the adapter passes to simple().
    static final int KIND_INTERACTION_RETURNED = 26;
    static final int KIND_INTERACTION_NOT_STARTED = 27;
    static final int KIND_CLICK_REQUEST_FAILED = 29;

    public final int kind;
    public final int interactionId;
    public final int actionType;
    public final String reason;

    private ProviderEvent(int kind, int interactionId, int actionType, String reason) {
        this.kind = kind;
        this.interactionId = interactionId;
        this.actionType = actionType;
        this.reason = reason;
    }

    /**
     * Action type is always 0 and reason null here; only clickRequestFailed fills them.
     */
    public static ProviderEvent simple(int kind, int interactionId) {
        return new ProviderEvent(kind, interactionId, 0, null);
    }

    public static ProviderEvent interactionReturned(int interactionId) {
        return simple(KIND_INTERACTION_RETURNED, interactionId);
    }

    public static ProviderEvent interactionNotStarted(int interactionId) {
        return simple(KIND_INTERACTION_NOT_STARTED, interactionId);
    }

    public static ProviderEvent clickRequestFailed(int interactionId, int actionType, String reason) {
        return new ProviderEvent(KIND_CLICK_REQUEST_FAILED, interactionId, actionType, reason);
    }
}
