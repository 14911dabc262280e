/*
 * Keeps persistent per-bundle version state under keys formed from the bundle id plus a suffix.
 * Reads go through store.read and every change through store.update, each given a lambda over one
 * store State. A bundle moves through these slots in order: getDownloadSkipReason gates a
 * download, recordStaged stores it, beginActivationAttempt and then beginPromotion mark the
 * switch, and completePromotion commits it. abortPromotionToCurrent or recordFailed roll it back
 * and record a timed failure. A global session generation counter, together with per-bundle start
 * and success marks, drives the delivery recovery check.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * bundle 版本注册表：记录各 bundle 的下载、激活与失败状态。
 *
 * <p>失败版本的老化（{@link #FAILED_RETRY_TTL_MS}）让旧失败版本一定时间后被允许重试。
 */
public final class BundleRegistry {
    private static final String TAG = "BundleRegistry";

    /**
     * Time source for failure timestamps and recovery windows. Passing one to the public
     * constructor lets the caller control time.
     */
    public interface Clock {
        long nowMillis();
    }

    private static final String SUFFIX_CURRENT = ".current_version";
    private static final String SUFFIX_STAGED = ".staged_version";
    private static final String SUFFIX_FAILED = ".failed_versions";
    // 已记录过的最高版本；active 与 current 均缺失时作为 active 的回退值。
    private static final String SUFFIX_FLOOR = ".floor";
    /** 当前激活的 bundle 版本。 */
    private static final String SUFFIX_ACTIVE = ".active_version";
    /** 上一个 current 版本。 */
    private static final String SUFFIX_PREVIOUS = ".previous_version";
    /** 准备进入激活流程的版本。 */
    private static final String SUFFIX_ACTIVATION_ATTEMPT = ".activation_attempt";
    /** 提升开始时记录的旧 current 版本；完成或中止时清除。 */
    private static final String SUFFIX_PROMOTION_OLD_CURRENT = ".promotion_old_current";
    /** 已开始提升但尚未提交为 current 的版本。 */
    private static final String SUFFIX_PROMOTION = ".promotion_version";
    /**
     * Followed by the version number. For example, id "foo" and version 12 give the key
     * "foo.failed_at.12", one timestamp per failed version.
     */
    private static final String SUFFIX_FAILED_AT = ".failed_at.";
    /** 会话代际，以及外部激活与交付成功的起点记录，用于判断是否恢复交付。 */
    private static final String KEY_SESSION_GENERATION = "host.session_generation";
    private static final String SUFFIX_EXTERNAL_ACTIVATED_GENERATION = ".external_activated_generation";
    private static final String SUFFIX_EXTERNAL_ACTIVATED_AT = ".external_activated_at";
    private static final String SUFFIX_DELIVERY_SUCCESS_GENERATION = ".delivery_success_generation";
    private static final String SUFFIX_DELIVERY_SUCCESS_AT = ".delivery_success_at";

    /** 恢复交付前至少需要经过的会话代际数。 */
    static final long DELIVERY_RECOVERY_AFTER_GENERATIONS = 3L;
    /** 恢复交付前至少需要经过的时间（七天）。 */
    static final long DELIVERY_RECOVERY_AFTER_MS = 7L * 24L * 60L * 60L * 1000L;

    /** 失败版本记录的老化期：超过后允许重试。 */
    static final long FAILED_RETRY_TTL_MS = 24L * 60L * 60L * 1000L;

    /**
     * Each registry creates its own store from the context. Because of that, get() can return a
     * new instance on every call while the state stays in the store.
     */
    private final BundleRegistryStore store;
    private final Clock clock;

    private BundleRegistry(Context context) {
        this(context, System::currentTimeMillis);
    }

    public BundleRegistry(Context context, Clock clock) {
        this.store = new BundleRegistryStore(context);
        this.clock = clock;
    }

    /**
     * Prefers the application context and falls back to the given context when that is null.
     */
    public static BundleRegistry get(Context context) {
        Context c = context.getApplicationContext();
        return new BundleRegistry(c != null ? c : context);
    }

    /**
     * A positive active slot wins. If it is missing, current is used, then floor. For example,
     * with active 0, current 0 and floor 7 the result is 7, and 0 only when all three are absent.
     */
    private static long active(BundleRegistryStore.State s, String id) {
        long active = s.getLong(id + SUFFIX_ACTIVE, 0L);
        if (active > 0L) {
            return active;
        }
        // 没有 active 记录时依次回退到 current 与 floor。
        long current = current(s, id);
        return current > 0 ? current : floor(s, id);
    }

    private static long current(BundleRegistryStore.State s, String id) {
        return s.getLong(id + SUFFIX_CURRENT, 0L);
    }

    private static long floor(BundleRegistryStore.State s, String id) {
        return s.getLong(id + SUFFIX_FLOOR, 0L);
    }

    private static String failedAtKey(String id, long version) {
        return id + SUFFIX_FAILED_AT + version;
    }

    private static Set<String> loadFailed(BundleRegistryStore.State s, String id) {
        // 返回新集合，调用方可修改后整体写回。
        Set<String> src = s.getStringSet(id + SUFFIX_FAILED);
        return new HashSet<>(src);
    }

    /**
     * A listed version counts as failed only while its timestamp is positive, not in the future,
     * and less than FAILED_RETRY_TTL_MS old. Otherwise the entry is pruned from the store, so
     * callers must run this inside store.update.
     */
    private static boolean isFailed(BundleRegistryStore.State s, String id, long version, long now) {
        String versionKey = Long.toString(version);
        Set<String> failed = loadFailed(s, id);
        if (!failed.contains(versionKey)) {
            return false;
        }
        String atKey = failedAtKey(id, version);
        long failedAt = s.getLong(atKey, 0L);
        // For example, a version that failed at time T reports true at T+23h. At T+25h, or if the
        // clock reads earlier than T, it is removed and reports false.
        if (failedAt > 0L && now >= failedAt && now - failedAt < FAILED_RETRY_TTL_MS) {
            return true;
        }
        // 失败记录已过期或时间无效：移除该版本，允许重试。
        failed.remove(versionKey);
        s.remove(atKey);
        if (failed.isEmpty()) {
            s.remove(id + SUFFIX_FAILED);
        } else {
            s.putStringSet(id + SUFFIX_FAILED, failed);
        }
        return false;
    }

    private static long previous(BundleRegistryStore.State s, String id) {
        return s.getLong(id + SUFFIX_PREVIOUS, 0L);
    }

    private static long activationAttempt(BundleRegistryStore.State s, String id) {
        return s.getLong(id + SUFFIX_ACTIVATION_ATTEMPT, 0L);
    }

    /** 当前激活版本；缺失时依次回退到 current 与 floor。 */
    public long getActiveBundleVersionCode(String bundleId) {
        return store.read(s -> active(s, bundleId), 0L);
    }


    private static long promotion(BundleRegistryStore.State s, String id) {
        return s.getLong(id + SUFFIX_PROMOTION, 0L);
    }

    private static long promotionOldCurrent(BundleRegistryStore.State s, String id) {
        return s.getLong(id + SUFFIX_PROMOTION_OLD_CURRENT, 0L);
    }

    private static void safeWarn(String message) {
    }

    private static long sessionGeneration(BundleRegistryStore.State s) {
        return s.getLong(KEY_SESSION_GENERATION, 0L);
    }

    private static long staged(BundleRegistryStore.State s, String id) {
        return s.getLong(id + SUFFIX_STAGED, 0L);
    }

    /** 将目标版本记为失败，并把 current/active 回退到给定的 current 版本。 */
    public boolean abortPromotionToCurrent(String bundleId, long targetVersionCode, long currentVersionCode) {
        if (targetVersionCode <= 0L || currentVersionCode <= 0L) {
            return false;
        }
        return store.update(s -> {
            Set<String> failed = loadFailed(s, bundleId);
            failed.add(Long.toString(targetVersionCode));
            s.putStringSet(bundleId + SUFFIX_FAILED, failed);
            s.putLong(failedAtKey(bundleId, targetVersionCode), clock.nowMillis());
            // current and active are both rolled back, so active() no longer points at the aborted
            // target.
            s.putLong(bundleId + SUFFIX_CURRENT, currentVersionCode);
            s.putLong(bundleId + SUFFIX_ACTIVE, currentVersionCode);
            s.remove(bundleId + SUFFIX_PREVIOUS);
            s.remove(bundleId + SUFFIX_STAGED);
            s.remove(bundleId + SUFFIX_ACTIVATION_ATTEMPT);
            s.remove(bundleId + SUFFIX_PROMOTION);
            s.remove(bundleId + SUFFIX_PROMOTION_OLD_CURRENT);
            return Boolean.TRUE;
        }, Boolean.FALSE);
    }

    /** 记录即将进入激活流程的版本，并清除旧的提升记录。 */
    public boolean beginActivationAttempt(String bundleId, long targetVersionCode) {
        if (targetVersionCode <= 0L) {
            return false;
        }
        return store.update(s -> {
            s.putLong(bundleId + SUFFIX_ACTIVATION_ATTEMPT, targetVersionCode);
            // Clearing the promotion marks here means a promotion left from an earlier attempt
            // cannot be completed under this new attempt.
            s.remove(bundleId + SUFFIX_PROMOTION);
            s.remove(bundleId + SUFFIX_PROMOTION_OLD_CURRENT);
            return Boolean.TRUE;
        }, Boolean.FALSE);
    }

    /** 开始提升：仅当 activation_attempt 与目标版本一致时才记录。 */
    public boolean beginPromotion(String bundleId, long targetVersionCode, long oldCurrentVersionCode) {
        if (targetVersionCode <= 0L) {
            return false;
        }
        return store.update(s -> {
            if (activationAttempt(s, bundleId) != targetVersionCode) {
                // promotion 只能在同一版本的激活尝试之后开始。
                return Boolean.FALSE;
            }
            s.putLong(bundleId + SUFFIX_PROMOTION, targetVersionCode);
            // A negative old current is stored as 0.
            s.putLong(bundleId + SUFFIX_PROMOTION_OLD_CURRENT, Math.max(0L, oldCurrentVersionCode));
            return Boolean.TRUE;
        }, Boolean.FALSE);
    }

    /** 递增会话代际；启用时判断距起点是否已满 3 个代际且 7 天，以决定是否恢复交付。 */
    public boolean beginSessionAndShouldRecoverDelivery(String bundleId, boolean graylist) {
        return store.update(s -> {
            long generation = sessionGeneration(s) + 1L;
            s.putLong(KEY_SESSION_GENERATION, generation);
            if (!graylist) {
                return Boolean.FALSE;
            }

            long startGeneration = s.getLong(bundleId + SUFFIX_EXTERNAL_ACTIVATED_GENERATION, 0L);
            long startedAt = s.getLong(bundleId + SUFFIX_EXTERNAL_ACTIVATED_AT, 0L);
            long now = clock.nowMillis();
            if (startGeneration <= 0L || startedAt <= 0L || now < startedAt) {
                // 没有有效起点：以本次会话重新开始计数。
                s.putLong(bundleId + SUFFIX_EXTERNAL_ACTIVATED_GENERATION, generation);
                s.putLong(bundleId + SUFFIX_EXTERNAL_ACTIVATED_AT, now);
                s.remove(bundleId + SUFFIX_DELIVERY_SUCCESS_GENERATION);
                s.remove(bundleId + SUFFIX_DELIVERY_SUCCESS_AT);
                return Boolean.FALSE;
            }

            long successGeneration = s.getLong(bundleId + SUFFIX_DELIVERY_SUCCESS_GENERATION, 0L);
            long successAt = s.getLong(bundleId + SUFFIX_DELIVERY_SUCCESS_AT, 0L);
            long baselineGeneration = startGeneration;
            long baselineAt = startedAt;
            // 起点之后有交付成功记录时，以该记录作为新的基线。
            if (successGeneration >= startGeneration) {
                baselineGeneration = successGeneration;
                if (successAt > 0L) {
                    baselineAt = successAt;
                }
            }
            // Both conditions are required. For example, with a start at generation 5 and time T
            // and no success, generation 8 at T+7d returns true. A success recorded at generation
            // 6 and T+2d moves the requirement to generation 9 and T+9d.
            return generation - baselineGeneration >= DELIVERY_RECOVERY_AFTER_GENERATIONS
                    && now >= baselineAt
                    && now - baselineAt >= DELIVERY_RECOVERY_AFTER_MS;
        }, Boolean.FALSE);
    }

    /** 清除激活尝试与提升记录。 */
    public void clearActivationAttempt(String bundleId) {
        store.update(s -> {
            s.remove(bundleId + SUFFIX_ACTIVATION_ATTEMPT);
            s.remove(bundleId + SUFFIX_PROMOTION);
            s.remove(bundleId + SUFFIX_PROMOTION_OLD_CURRENT);
            return null;
        }, null);
    }

    /** 清除外部 bundle 的版本槽位与交付恢复记录；floor 与失败记录保留。 */
    public void clearExternalSlots(String bundleId) {
        store.update(s -> {
            s.remove(bundleId + SUFFIX_ACTIVE);
            s.remove(bundleId + SUFFIX_CURRENT);
            s.remove(bundleId + SUFFIX_PREVIOUS);
            s.remove(bundleId + SUFFIX_STAGED);
            s.remove(bundleId + SUFFIX_ACTIVATION_ATTEMPT);
            s.remove(bundleId + SUFFIX_PROMOTION);
            s.remove(bundleId + SUFFIX_PROMOTION_OLD_CURRENT);
            s.remove(bundleId + SUFFIX_EXTERNAL_ACTIVATED_GENERATION);
            s.remove(bundleId + SUFFIX_EXTERNAL_ACTIVATED_AT);
            s.remove(bundleId + SUFFIX_DELIVERY_SUCCESS_GENERATION);
            s.remove(bundleId + SUFFIX_DELIVERY_SUCCESS_AT);
            return null;
        }, null);
    }

    /** 清除已暂存的版本。 */
    public void clearStaged(String bundleId) {
        store.update(s -> {
            s.remove(bundleId + SUFFIX_STAGED);
            return null;
        }, null);
    }

    /**
     * Does not check that the promotion or attempt slots match the target; it commits
     * unconditionally for any positive target.
     */
    public boolean completePromotion(String bundleId, long targetVersionCode, long previousVersionCode) {
        if (targetVersionCode <= 0L) {
            return false;
        }
        return store.update(s -> {
            s.putLong(bundleId + SUFFIX_CURRENT, targetVersionCode);
            s.putLong(bundleId + SUFFIX_ACTIVE, targetVersionCode);
            s.remove(bundleId + SUFFIX_ACTIVATION_ATTEMPT);
            s.remove(bundleId + SUFFIX_PROMOTION);
            s.remove(bundleId + SUFFIX_PROMOTION_OLD_CURRENT);
            // A positive argument replaces previous. Otherwise an existing positive previous is
            // kept and any non-positive leftover entry is removed.
            if (previousVersionCode > 0L) {
                s.putLong(bundleId + SUFFIX_PREVIOUS, previousVersionCode);
            } else if (previous(s, bundleId) <= 0L) {
                s.remove(bundleId + SUFFIX_PREVIOUS);
            }
            // A staged version newer than the target survives, so it can still be promoted later.
            if (staged(s, bundleId) <= targetVersionCode) {
                s.remove(bundleId + SUFFIX_STAGED);
            }
            if (targetVersionCode > floor(s, bundleId)) {
                s.putLong(bundleId + SUFFIX_FLOOR, targetVersionCode);
            }
            // 以本次会话作为外部激活的新起点，并清除旧的交付成功记录。
            s.putLong(bundleId + SUFFIX_EXTERNAL_ACTIVATED_GENERATION, sessionGeneration(s));
            s.putLong(bundleId + SUFFIX_EXTERNAL_ACTIVATED_AT, clock.nowMillis());
            s.remove(bundleId + SUFFIX_DELIVERY_SUCCESS_GENERATION);
            s.remove(bundleId + SUFFIX_DELIVERY_SUCCESS_AT);
            return Boolean.TRUE;
        }, Boolean.FALSE);
    }

    public static void clearForTests(Context context) {
        new BundleRegistryStore(context).clearForTests();
    }

    public long getActivationAttemptVersion(String bundleId) {
        return store.read(s -> activationAttempt(s, bundleId), 0L);
    }

    public long getCurrentBundleVersionCode(String bundleId) {
        return store.read(s -> current(s, bundleId), 0L);
    }

    /**
     * 返回跳过下载的原因短码；返回 null 表示可下载。
     */
    public String getDownloadSkipReason(BundleManifest manifest) {
        if (manifest == null) {
            return "invalid_manifest";
        }
        if (TextUtils.isEmpty(manifest.url)) {
            return "missing_url";
        }
        // Uses update rather than read because isFailed may prune expired failure entries.
        return store.update(s -> {
            long manifestVersion = manifest.bundleVersionCode;
            // For example, with current 10, staged 12 and floor 11 the candidate is 12. Manifest
            // version 12 returns not_newer, while 13 goes on to the failure check.
            long candidate = Math.max(Math.max(current(s, manifest.id), staged(s, manifest.id)), floor(s, manifest.id));
            if (manifestVersion <= candidate) {
                return "not_newer";
            }
            long now = clock.nowMillis();
            if (isFailed(s, manifest.id, manifestVersion, now)) {
                safeWarn("skip " + manifest.id + " v" + manifestVersion + ": previously failed");
                return "recent_failed";
            }
            return null;
        }, "registry_unavailable");
    }

    public long getFloor(String bundleId) {
        return store.read(s -> floor(s, bundleId), 0L);
    }

    public long getPreviousBundleVersionCode(String bundleId) {
        return store.read(s -> previous(s, bundleId), 0L);
    }

    public long getPromotionOldCurrentVersion(String bundleId) {
        return store.read(s -> promotionOldCurrent(s, bundleId), 0L);
    }

    public long getPromotionVersion(String bundleId) {
        return store.read(s -> promotion(s, bundleId), 0L);
    }

    public long getStagedBundleVersionCode(String bundleId) {
        return store.read(s -> staged(s, bundleId), 0L);
    }

    /**
     * Non-positive versions are never failed. Like the download check, this may remove an expired
     * failure entry as a side effect.
     */
    public boolean isFailed(String bundleId, long versionCode) {
        if (versionCode <= 0L) {
            return false;
        }
        return store.update(s -> isFailed(s, bundleId, versionCode, clock.nowMillis()), Boolean.FALSE);
    }


    /** 记录本次会话代际与时间作为最近一次交付成功。 */
    public void recordDeliveryCheckSuccessful(String bundleId) {
        store.update(s -> {
            s.putLong(bundleId + SUFFIX_DELIVERY_SUCCESS_GENERATION, sessionGeneration(s));
            s.putLong(bundleId + SUFFIX_DELIVERY_SUCCESS_AT, clock.nowMillis());
            return null;
        }, null);
    }

    /** 记录失败版本，并清除与之对应的暂存、激活尝试与提升记录。 */
    public void recordFailed(String bundleId, long versionCode) {
        if (versionCode <= 0L) {
            return;
        }
        store.update(s -> {
            Set<String> failed = loadFailed(s, bundleId);
            failed.add(Long.toString(versionCode));
            s.putStringSet(bundleId + SUFFIX_FAILED, failed);
            s.putLong(failedAtKey(bundleId, versionCode), clock.nowMillis());
            if (versionCode == staged(s, bundleId)) {
                s.remove(bundleId + SUFFIX_STAGED);
            }
            if (versionCode == activationAttempt(s, bundleId) || versionCode == promotion(s, bundleId)) {
                s.remove(bundleId + SUFFIX_ACTIVATION_ATTEMPT);
                s.remove(bundleId + SUFFIX_PROMOTION);
                s.remove(bundleId + SUFFIX_PROMOTION_OLD_CURRENT);
            }
            return null;
        }, null);
    }

    /** 直接写入 current 与 active，并在需要时抬高 floor。 */
    public void recordLegacyCurrent(String bundleId, long versionCode) {
        if (versionCode <= 0L) {
            return;
        }
        store.update(s -> {
            s.putLong(bundleId + SUFFIX_CURRENT, versionCode);
            s.putLong(bundleId + SUFFIX_ACTIVE, versionCode);
            if (versionCode > floor(s, bundleId)) {
                s.putLong(bundleId + SUFFIX_FLOOR, versionCode);
            }
            return null;
        }, null);
    }

    /**
     * Changes only active, so getActiveBundleVersionCode can differ from
     * getCurrentBundleVersionCode afterwards.
     */
    public void recordSelected(String bundleId, long versionCode) {
        if (versionCode <= 0L) {
            return;
        }
        store.update(s -> {
            s.putLong(bundleId + SUFFIX_ACTIVE, versionCode);
            return null;
        }, null);
    }

    /** 仅当版本高于 current、staged 与 floor 时记录为暂存版本。 */
    public void recordStaged(String bundleId, long versionCode) {
        store.update(s -> {
            long candidate = Math.max(Math.max(current(s, bundleId), staged(s, bundleId)), floor(s, bundleId));
            if (versionCode > candidate) {
                s.putLong(bundleId + SUFFIX_STAGED, versionCode);
            }
            return null;
        }, null);
    }

    /**
     * Same effect as recordLegacyCurrent.
     */
    public void recordVerified(String bundleId, long versionCode) {
        recordLegacyCurrent(bundleId, versionCode);
    }

    public long sessionGeneration() {
        return store.read(s -> sessionGeneration(s), 0L);
    }

    /**
     * True only when getDownloadSkipReason returns null, so it shares that method's side effect of
     * pruning expired failures.
     */
    public boolean shouldDownload(BundleManifest manifest) {
        return getDownloadSkipReason(manifest) == null;
    }

}
