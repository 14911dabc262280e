package com.tapsdk.tapad.internal.selfrender;

/**
 * Stand-in for the provider reward session: the real class is not rebuilt here. Only its
 * HostEvents interface is named, and none of its members is called.
 */
public final class ProviderRewardSession {
    public interface HostEvents {
    }
}
