/*
 * Treats several windows as one group for focus checks. find maps any view to a group keyed by its
 * root view, creating the group with that root already in it. hasFocus is true while any member
 * window has window focus. addWindow and removeWindow change the membership later.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.View;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class SurfaceWindowFocus {
    private static final Map<View, SurfaceWindowFocus> GROUPS = new WeakHashMap<>();

    /**
     * Members are held weakly, so a window that is collected drops out of the group and hasFocus
     * stops seeing it.
     */
    private final Set<View> windows = Collections.newSetFromMap(new WeakHashMap<>());

    private SurfaceWindowFocus() {
    }

    // One group per window, keyed by the window's root view and created with that window in it.
    public static SurfaceWindowFocus find(View view) {
        if (view == null) return null;
        View root = view.getRootView();
        SurfaceWindowFocus group = GROUPS.get(root);
        if (group == null) {
            group = new SurfaceWindowFocus();
            group.windows.add(root);
            GROUPS.put(root, group);
        }
        return group;
    }

    public boolean hasFocus() {
        for (View window : windows) {
            if (window.hasWindowFocus()) return true;
        }
        return false;
    }

    public void addWindow(View windowDecor) {
        windows.add(windowDecor);
    }

    public void removeWindow(View windowDecor) {
        windows.remove(windowDecor);
    }
}
