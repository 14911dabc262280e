/*
 * Tests BundleManifest.parse and compatibilitySkipReason against one valid core manifest. Its
 * sha256 is given in upper case and its host compatibility id in lower case, both built from the
 * 64-char hex string H.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import static org.junit.Assert.*;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BundleManifestTest {
    static final String H = "ab".repeat(32);
    static final String OK = "{\"id\":\"core\",\"bundle_version_code\":3,\"url\":\"https://h/x\",\"sha256\":\""
            + H.toUpperCase() + "\",\"size_bytes\":16777216,\"min_sdk_version_code\":5,"
            + "\"max_sdk_version_code\":7,\"host_compatibility_id\":\"" + H + "\"}";

    @Test
    public void parseSkipsBadEntriesAndKeepsFirstOfEachId() {
        // Each bad entry breaks one rule: a dotted or upper-case id, version 0, an http URL, a
        // size one byte over 16777216, a non-integral max version, min 8 above max 7, and an
        // upper-case host compatibility id.
        String[] bad = {OK.replace("core", "a.b"), OK.replace("core", "Core"), OK.replace(":3,", ":0,"),
                OK.replace("https", "http"), OK.replace("16777216", "16777217"),
                OK.replace(":7,", ":7.0,"), OK.replace(":5,", ":8,"), OK.replace(H, H.toUpperCase())};
        List<BundleManifest> out = BundleManifest.parse(
                "[" + String.join(",", bad) + "," + OK + "," + OK.replace(":3,", ":9,") + ",1]");
        assertEquals(1, out.size());
        BundleManifest m = out.get(0);
        assertEquals(3, m.bundleVersionCode);
        // The upper-case sha256 was accepted and is stored in lower case.
        assertEquals(H, m.sha256);
        assertEquals(16777216, m.sizeBytes);
        // Truncated JSON and a non-array top level both give an empty list rather than an error.
        assertTrue(BundleManifest.parse("[" + OK + ",").isEmpty());
        assertTrue(BundleManifest.parse("{}").isEmpty());
    }

    @Test
    public void compatibilitySkipReasons() {
        BundleManifest m = BundleManifest.parse("[" + OK + "]").get(0);
        assertEquals("invalid_manifest", BundleManifest.compatibilitySkipReason(null, H, 6));
        // The local host id must itself be lower case to be usable; a different lower-case id is a
        // mismatch.
        assertEquals("local_host_compatibility_unavailable", BundleManifest.compatibilitySkipReason(m, H.toUpperCase(), 6));
        assertEquals("host_compatibility_mismatch", BundleManifest.compatibilitySkipReason(m, "cd".repeat(32), 6));
        // SDK versions are checked inclusively against 5..7: 4 and 8 fall outside, 0 too, while
        // both ends pass.
        for (int v : new int[] {0, 4, 8}) {
            assertEquals("sdk_version_out_of_verified_range", BundleManifest.compatibilitySkipReason(m, H, v));
        }
        assertNull(BundleManifest.compatibilitySkipReason(m, H, 5));
        assertNull(BundleManifest.compatibilitySkipReason(m, H, 7));
    }
}
