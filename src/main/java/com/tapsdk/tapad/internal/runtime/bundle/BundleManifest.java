/*
 * Parses a JSON array of bundle descriptors into immutable manifests and decides whether a
 * manifest fits the running host. parse walks the array, hands each object to fromJson for
 * field-by-field validation, and keeps only the first entry per id. compatibilitySkipReason is
 * used separately: it compares an already parsed manifest against the local compatibility id and
 * SDK version code. It returns a short reason code, or null when the bundle may be used.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 单个 bundle 的元信息描述（id / url / 版本 / sha256 / 大小 + 兼容区间）。
 * <p>
 * 该类只做 JSON 解析和字段约束校验。
 */
public final class BundleManifest {

    /**
     * Unique within one parse result, because later entries that reuse an id are dropped.
     */
    public final String id;
    public final String url;
    public final long bundleVersionCode;
    /**
     * For manifests built by parse this is always 64 lowercase hex characters, because the input
     * is lowercased before it is matched.
     */
    public final String sha256;
    public final long sizeBytes;
    /**
     * Together with maxSdkVersionCode this forms an inclusive range, and both bounds lie in
     * 1..Integer.MAX_VALUE. parse only builds manifests where min <= max, so min == max allows
     * exactly one SDK version.
     */
    public final int minSdkVersionCode;
    public final int maxSdkVersionCode;
    /**
     * Not lowercased before matching, so an uppercase value in the JSON is rejected by fromJson.
     */
    public final String hostCompatibilityId;

    public BundleManifest(
            String id,
            String url,
            long bundleVersionCode,
            String sha256,
            long sizeBytes,
            int minSdkVersionCode,
            int maxSdkVersionCode,
            String hostCompatibilityId) {
        this.id = id;
        this.url = url;
        this.bundleVersionCode = bundleVersionCode;
        this.sha256 = sha256;
        this.sizeBytes = sizeBytes;
        this.minSdkVersionCode = minSdkVersionCode;
        this.maxSdkVersionCode = maxSdkVersionCode;
        this.hostCompatibilityId = hostCompatibilityId;
    }

    /**
     * The checks run in a fixed order and the first failure decides the code. The local id must
     * itself be 64 lowercase hex characters before it is compared. A null return means compatible.
     */
    public static String compatibilitySkipReason(BundleManifest manifest, String localCompatibilityId, int localSdkVersionCode) {
        if (manifest == null) {
            return "invalid_manifest";
        }
        if (localCompatibilityId == null || !HEX64.matcher(localCompatibilityId).matches()) {
            return "local_host_compatibility_unavailable";
        }
        if (!localCompatibilityId.equals(manifest.hostCompatibilityId)) {
            return "host_compatibility_mismatch";
        }
        // Inclusive range check. For example, with min 100 and max 110, a local version 110
        // passes, while 111 or 0 returns the out-of-range code.
        if (localSdkVersionCode <= 0
                || localSdkVersionCode < manifest.minSdkVersionCode
                || localSdkVersionCode > manifest.maxSdkVersionCode) {
            return "sdk_version_out_of_verified_range";
        }
        return null;
    }

    /**
     * Returns an empty immutable list for null or empty input, and a new mutable list otherwise.
     * Array elements that are not objects, and objects that fail validation, are skipped without
     * stopping the loop.
     */
    public static List<BundleManifest> parse(String json) {
        if (json == null || json.isEmpty()) {
            return Collections.emptyList();
        }
        List<BundleManifest> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                BundleManifest m = fromJson(item);
                if (m == null) {
                    continue;
                }
                // The first valid entry for an id wins. An invalid entry never claims its id, so a
                // later valid entry with that id is still kept.
                if (!seen.add(m.id)) {
                    warn("skip duplicate bundle id: " + m.id);
                    continue;
                }
                out.add(m);
            }
        } catch (Throwable t) {
            warn("parse failed: " + t);
            return Collections.emptyList();
        }
        return out;
    }

    private static final String TAG = "BundleManifest";

    /**
     * Lowercase only. Uppercase hex does not match.
     */
    private static final Pattern HEX64 = Pattern.compile("[0-9a-f]{64}");

    /**
     * Fields are checked in the order id, version, url, sha256, size, SDK bounds and host
     * compatibility id. The first failing field returns null, and no partial manifest is built.
     */
    private static BundleManifest fromJson(JSONObject o) {
        String id = o.optString("id", "");
        if (!BundleId.isValid(id)) {
            warn("skip entry with invalid id: " + id);
            return null;
        }
        long version = o.optLong("bundle_version_code", 0L);
        if (version <= 0L) {
            warn("skip " + id + ": bundle_version_code <= 0");
            return null;
        }
        String url = o.optString("url", "");
        String sha256 = o.optString("sha256", "").toLowerCase();
        if (!isHttpsUrl(url)) {
            warn("skip " + id + ": url must be an absolute HTTPS URL");
            return null;
        }
        if (!HEX64.matcher(sha256).matches()) {
            warn("skip " + id + ": sha256 must be 64 hex chars");
            return null;
        }
        long sizeBytes = o.optLong("size_bytes", 0L);
        // The accepted range is 1 to 16777216 bytes (16 × 1024 × 1024). A missing field reads as 0
        // and is rejected.
        if (sizeBytes <= 0L || sizeBytes > 16777216L) {
            warn("skip " + id + ": size_bytes must be 1..16777216");
            return null;
        }
        Integer minSdkVersionCode = readVersionCode(o, "min_sdk_version_code");
        Integer maxSdkVersionCode = readVersionCode(o, "max_sdk_version_code");
        if (minSdkVersionCode == null || maxSdkVersionCode == null
                || minSdkVersionCode > maxSdkVersionCode) {
            warn("skip " + id + ": invalid SDK version bounds");
            return null;
        }
        String hostCompatibilityId = o.optString("host_compatibility_id", "");
        if (!HEX64.matcher(hostCompatibilityId).matches()) {
            warn("skip " + id + ": host_compatibility_id must be 64 lowercase hex");
            return null;
        }
        return new BundleManifest(
                id, url, version, sha256, sizeBytes,
                minSdkVersionCode, maxSdkVersionCode, hostCompatibilityId);
    }

    /**
     * Only values that org.json holds as Integer or Long are accepted. A quoted "5" or a
     * fractional 5.5 yields null, as do values outside 1..Integer.MAX_VALUE.
     */
    private static Integer readVersionCode(JSONObject object, String fieldName) {
        Object value = object.opt(fieldName);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            return null;
        }
        long parsed = ((Number) value).longValue();
        if (parsed <= 0L || parsed > Integer.MAX_VALUE) {
            return null;
        }
        return (int) parsed;
    }

    private static void warn(String message) {
    }

    private static boolean isHttpsUrl(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        try {
            URI uri = URI.create(value);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getHost() != null
                    && !uri.getHost().isEmpty();
        } catch (Throwable ignored) {
            return false;
        }
    }
}
