/*
 * One-method callback that receives a single ProviderEvent per call.
 */
package com.tapsdk.tapad.internal.selfrender;

public interface ProviderEventSink {
    void accept(ProviderEvent event);
}
