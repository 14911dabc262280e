/*
 * Tests BundleRegistry bookkeeping for the core bundle, with a clock read from now[0] that tests
 * move by hand. It covers the staged, attempted, promoting, current, previous and failed slots,
 * and failures that block a version for one day. It also covers session generations that trigger
 * delivery recovery, and the store's cross-instance locking and all-or-nothing updates.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import java.util.concurrent.locks.LockSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BundleRegistryTest {
    static final long DAY = 24L * 60 * 60 * 1000;
    final Context ctx = RuntimeEnvironment.getApplication();
    final long[] now = {1000L};
    final BundleRegistry r = new BundleRegistry(ctx, () -> now[0]);

    /**
     * A core manifest at version v with a URL, so only its version and failure state decide
     * whether it is downloaded.
     */
    static BundleManifest man(long v) {
        return new BundleManifest("core", "https://h/x", v, "", 1, 1, 9, "");
    }

    @Test
    public void downloadSkipReasons() {
        assertEquals("invalid_manifest", r.getDownloadSkipReason(null));
        assertEquals("missing_url", r.getDownloadSkipReason(new BundleManifest("core", "", 5, "", 1, 1, 9, "")));
        // A legacy current version 5 makes 5 not newer.
        r.recordLegacyCurrent("core", 5);
        assertEquals("not_newer", r.getDownloadSkipReason(man(5)));
        // Staging keeps the highest version: staging 6 after 7 leaves 7, so 7 is refused and 8
        // accepted.
        r.recordStaged("core", 7);
        r.recordStaged("core", 6);
        assertEquals(7, r.getStagedBundleVersionCode("core"));
        assertEquals("not_newer", r.getDownloadSkipReason(man(7)));
        assertTrue(r.shouldDownload(man(8)));
        // Clearing the external slots drops staged 7, yet 5 is still refused and 6 accepted.
        r.clearExternalSlots("core");
        assertEquals("not_newer", r.getDownloadSkipReason(man(5)));
        assertTrue(r.shouldDownload(man(6)));
    }

    @Test
    public void failedVersionExpiresAfterADayAndIsPruned() {
        r.recordStaged("core", 8);
        // Failing 9 leaves staged 8 in place, while failing the staged 8 empties the stage.
        r.recordFailed("core", 9);
        assertEquals(8, r.getStagedBundleVersionCode("core"));
        r.recordFailed("core", 8);
        assertEquals(0, r.getStagedBundleVersionCode("core"));
        // Recorded at 1000, the failure still blocks at 1000+DAY-1 and expires at exactly
        // 1000+DAY.
        now[0] += DAY - 1;
        assertEquals("recent_failed", r.getDownloadSkipReason(man(8)));
        now[0] += 1;
        assertTrue(r.shouldDownload(man(8)));
        // Moving the clock back shows the expired record of 8 was removed when it was checked,
        // while 9, never checked, stays failed.
        now[0] = 1000L;
        assertFalse(r.isFailed("core", 8));
        assertTrue(r.isFailed("core", 9));
    }

    @Test
    public void promotionCompletesOrAborts() {
        r.recordLegacyCurrent("core", 5);
        r.recordStaged("core", 7);
        // Promotion of 6 is refused until an activation attempt for 6 has begun.
        assertFalse(r.beginPromotion("core", 6, 5));
        assertTrue(r.beginActivationAttempt("core", 6));
        assertTrue(r.beginPromotion("core", 6, 5));
        assertEquals(5, r.getPromotionOldCurrentVersion("core"));
        // Completing makes 6 current and active, raises the floor to 6, clears the promotion and
        // attempt, and leaves staged 7 alone.
        assertTrue(r.completePromotion("core", 6, 5));
        assertEquals(6, r.getActiveBundleVersionCode("core"));
        assertEquals(6, r.getFloor("core"));
        assertEquals(7, r.getStagedBundleVersionCode("core"));
        assertEquals(0, r.getPromotionVersion("core"));
        assertEquals(0, r.getActivationAttemptVersion("core"));
        // Completing 7 with old version 0 also succeeds; previous then reads 5 and the staged slot
        // is emptied.
        assertTrue(r.completePromotion("core", 7, 0));
        assertEquals(5, r.getPreviousBundleVersionCode("core"));
        assertEquals(0, r.getStagedBundleVersionCode("core"));
        r.beginActivationAttempt("core", 8);
        r.beginPromotion("core", 8, 7);
        // Aborting the promotion of 8 keeps 7 current and active and marks 8 failed.
        assertTrue(r.abortPromotionToCurrent("core", 8, 7));
        assertEquals(7, r.getCurrentBundleVersionCode("core"));
        assertEquals(7, r.getActiveBundleVersionCode("core"));
        assertEquals(0, r.getPromotionVersion("core"));
        assertTrue(r.isFailed("core", 8));
        r.beginActivationAttempt("core", 9);
        // Failing the version under an activation attempt clears the attempt.
        r.recordFailed("core", 9);
        assertEquals(0, r.getActivationAttemptVersion("core"));
    }

    @Test
    public void legacyVerifiedAndSelectedVersions() {
        // A selected version is active without becoming current.
        r.recordSelected("core", 3);
        assertEquals(3, r.getActiveBundleVersionCode("core"));
        assertEquals(0, r.getCurrentBundleVersionCode("core"));
        r.recordVerified("core", 4);
        // A legacy current 2 is active even though verified 4 has raised the floor to 4; clearing
        // the external slots then leaves 4 active.
        r.recordLegacyCurrent("core", 2);
        assertEquals(2, r.getActiveBundleVersionCode("core"));
        assertEquals(4, r.getFloor("core"));
        r.clearExternalSlots("core");
        assertEquals(0, r.getCurrentBundleVersionCode("core"));
        assertEquals(4, r.getActiveBundleVersionCode("core"));
    }

    @Test
    public void deliveryRecoversAfterThreeGenerationsAndSevenDays() {
        // Neither enough generations nor enough time alone triggers recovery: generation 4 at
        // seven days is refused, generation 5 one ms short of seven days is refused, and
        // generation 6 at seven days is due.
        assertFalse(r.beginSessionAndShouldRecoverDelivery("core", false));
        assertFalse(r.beginSessionAndShouldRecoverDelivery("core", true));
        now[0] += 7 * DAY;
        assertFalse(r.beginSessionAndShouldRecoverDelivery("core", true));
        assertFalse(r.beginSessionAndShouldRecoverDelivery("core", true));
        now[0] -= 1;
        assertFalse(r.beginSessionAndShouldRecoverDelivery("core", true));
        now[0] += 1;
        assertTrue(r.beginSessionAndShouldRecoverDelivery("core", true));
        assertEquals(6, r.sessionGeneration());
        // A successful check restarts the count: seven days later, the third session after it,
        // generation 9, is due.
        r.recordDeliveryCheckSuccessful("core");
        now[0] += 7 * DAY;
        assertFalse(r.beginSessionAndShouldRecoverDelivery("core", true));
        assertFalse(r.beginSessionAndShouldRecoverDelivery("core", true));
        assertTrue(r.beginSessionAndShouldRecoverDelivery("core", true));
    }

    @Test
    public void instancesShareStateAndUpdateOneAtATime() throws Exception {
        // Four threads each run 25 read-sleep-write increments through new store instances. The
        // static lock stops them interleaving, so no increment is lost and the registry reads 100.
        Thread[] ts = new Thread[4];
        for (int i = 0; i < ts.length; i++) {
            ts[i] = new Thread(() -> {
                for (int j = 0; j < 25; j++) {
                    new BundleRegistryStore(ctx).update(s -> {
                        long n = s.getLong("host.session_generation", 0L);
                        LockSupport.parkNanos(1000000L);
                        s.putLong("host.session_generation", n + 1);
                        return null;
                    }, null);
                }
            });
            ts[i].start();
        }
        for (Thread t : ts) {
            t.join();
        }
        assertEquals(100, BundleRegistry.get(ctx).sessionGeneration());
    }

    @Test
    public void storeKeepsAllOrNothingAndFallsBack() {
        BundleRegistryStore st = new BundleRegistryStore(ctx);
        // An update that throws commits nothing and returns its fallback.
        assertEquals(-1L, (long) st.update(s -> {
            s.putLong("k", 1L);
            throw new IllegalStateException();
        }, -1L));
        // A read's change is seen inside fn (2) but is dropped afterwards, so the key still reads
        // 0.
        assertEquals(2L, (long) st.read(s -> {
            s.putLong("k", 2L);
            return s.getLong("k", 0L);
        }, -1L));
        assertEquals(0L, (long) st.read(s -> s.getLong("k", 0L), -1L));
        // A context whose preferences access throws makes the registry report registry_unavailable
        // instead of failing.
        BundleRegistry broken = new BundleRegistry(new ContextWrapper(ctx) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                throw new IllegalStateException();
            }
        }, () -> 0L);
        assertEquals("registry_unavailable", broken.getDownloadSkipReason(man(1)));
    }
}
