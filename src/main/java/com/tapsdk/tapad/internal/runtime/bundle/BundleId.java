package com.tapsdk.tapad.internal.runtime.bundle;

import java.util.regex.Pattern;

/**
 * Bundle ids prefix registry keys ("core" + ".current_version"), so an id holds no dot and no
 * upper case: only lowercase letters, digits, '_' and '-'.
 */
final class BundleId {
    private static final Pattern VALID = Pattern.compile("[a-z0-9_-]+");

    private BundleId() {
    }

    static boolean isValid(String id) {
        return id != null && VALID.matcher(id).matches();
    }
}
