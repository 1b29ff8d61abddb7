/*
 * Groups views under an owner key so they can be recycled together. Also offers small helpers to
 * clear an image view or recycle a bitmap once.
 */
package com.belrazo.binder.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ViewRecycler {
    private static final String TAG = ViewRecycler.class.getSimpleName();
    /**
     * Both maps are WeakHashMaps created on first registration. An entry disappears once its key
     * is no longer referenced, and views are held weakly, so registering never keeps them alive.
     */
    private static Map<Object, List<WeakReference<View>>> viewRefs;
    private static Map<Object, List<WeakReference<ImageView>>> imageRefs;

    private ViewRecycler() {
    }

    public static void registerView(Object key, View view) {
        if (view == null) {
            return;
        }

        if (viewRefs == null) {
            viewRefs = new WeakHashMap<>();
        }

        List<WeakReference<View>> viewRefList = viewRefs.get(key);
        if (viewRefList == null) {
            viewRefList = new ArrayList<>();
            viewRefs.put(key, viewRefList);
        }

        viewRefList.add(new WeakReference<>(view));
    }

    public static void releaseViews(Object key) {
        if (viewRefs == null) {
            return;
        }

        List<WeakReference<View>> viewRefList = viewRefs.get(key);
        if (viewRefList == null) {
            return;
        }

        for (WeakReference<View> viewRef : viewRefList) {
            View view = viewRef.get();
            // A view that has already been collected gives null here and is still passed to
            // recycleView.
            AndroidUtils.recycleView(view);
        }
        viewRefList.clear();

        // Removing the key after clearing means a later registerView under the same key starts a
        // fresh list.
        viewRefs.remove(key);
    }

    public static void registerImageView(Object key, ImageView imageView) {
        if (imageView == null) {
            return;
        }

        if (imageRefs == null) {
            imageRefs = new WeakHashMap<>();
        }

        List<WeakReference<ImageView>> viewRefList = imageRefs.get(key);
        if (viewRefList == null) {
            viewRefList = new ArrayList<>();
            imageRefs.put(key, viewRefList);
        }

        viewRefList.add(new WeakReference<>(imageView));
    }

    public static void clearImage(ImageView view) {
        if (view == null) {
            return;
        }

        view.setImageDrawable(null);
    }

    public static void recycleBitmap(Bitmap bitmap) {
        // Skipping null and already-recycled bitmaps lets callers call this more than once on the
        // same bitmap.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
