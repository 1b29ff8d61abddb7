package com.google.android.cameraview;

import android.support.v4.util.ArrayMap;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/* package */class f {

    /**
     * Sizes grouped by aspect ratio; each group is a TreeSet, kept sorted by the natural ordering
     * of Size.
     */
    private final ArrayMap<AspectRatio, SortedSet<Size>> a = new ArrayMap<>();

    /**
     * Adds a new {@link Size}.
     *
     * @param size The size to add.
     * @return {@code true} if it is added, {@code false} if it already existed.
     */
    public boolean a(Size size) {
        // Stops at the first ratio that matches, so a size is stored in at most one group.
        for (AspectRatio ratio : a.keySet()) {
            if (ratio.matches(size)) {
                final SortedSet<Size> sizes = a.get(ratio);
                if (sizes.contains(size)) {
                    return false;
                } else {
                    sizes.add(size);
                    return true;
                }
            }
        }
        // New aspect ratio
        final SortedSet<Size> sizes = new TreeSet<Size>();
        sizes.add(size);
        // The new key is built from this size's own width and height.
        a.put(AspectRatio.of(size.getWidth(), size.getHeight()), sizes);
        return true;
    }

    /**
     * Removes all sizes that have the specified aspect ratio.
     *
     * @param ratio The aspect ratio to remove.
     */
    public void a(AspectRatio ratio) {
        a.remove(ratio);
    }

    /**
     * Returns the map's key set, which is backed by the map, so removals through it change the
     * map.
     */
    Set<AspectRatio> a() {
        return a.keySet();
    }

    /**
     * Null when no size with this ratio has been added.
     */
    SortedSet<Size> b(AspectRatio ratio) {
        return a.get(ratio);

    }

    /**
     * Removes every ratio and its sizes.
     */
    void b() {
        a.clear();
    }
}
