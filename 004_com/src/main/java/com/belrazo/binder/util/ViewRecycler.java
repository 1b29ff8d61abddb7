package com.belrazo.binder.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Used to unbind references on a view to aid garbage collection and
 * possibly save memory on low memory devices. See {@link DeviceUtils#unbindReferences(View)}.
 */
public class ViewRecycler {
    private final static String TAG = ViewRecycler.class.getSimpleName();

    private ViewRecycler() {
    }

    /**
     * Both keys and views are held weakly, so registering never keeps a view or its key alive. A
     * group disappears once its key is collected.
     */
    private static Map<Object, List<WeakReference<ImageView>>> imageViewRefs;
    private static Map<Object, List<WeakReference<View>>> viewRefs;

    /**
     * add view reference with key
     *
     * @param key
     * @param v
     */
    public static void addViewRef(Object key, View v) {
        // Null views are ignored. A view added twice under one key is unbound twice by
        // recycleViews.
        if (v == null) return;
        if (viewRefs == null)
            viewRefs = new WeakHashMap<Object, List<WeakReference<View>>>();

        List<WeakReference<View>> refs = viewRefs.get(key);
        if (refs == null) {
            refs = new java.util.ArrayList<WeakReference<View>>();
            viewRefs.put(key, refs);
        }
        refs.add(new WeakReference<View>(v));
    }

    /**
     * recycle all view references with the key and remove the key from registration
     *
     * @param key
     */
    public static void recycleViews(Object key) {
        if (viewRefs == null) return;

        List<WeakReference<View>> refs = viewRefs.get(key);
        if (refs == null) return;

        for (WeakReference<View> ref : refs) {
            // ref.get() returns null for views already collected, and that null is passed on.
            DeviceUtils.unbindReferences(ref.get());
        }
        refs.clear();
        viewRefs.remove(key);
    }

    /**
     * registration a Imageview with the key, two viewrecycler method is using together.
     * the key is identity for a group of Imageview and other view.
     *
     * @param key
     * @param iv
     */
    public static void addImageViewRef(Object key, ImageView iv) {
        if (iv == null) return;
        if (imageViewRefs == null)
            imageViewRefs = new WeakHashMap<Object, List<WeakReference<ImageView>>>();

        List<WeakReference<ImageView>> ivRefs = imageViewRefs.get(key);
        if (ivRefs == null) {
            ivRefs = new java.util.ArrayList<WeakReference<ImageView>>();
            imageViewRefs.put(key, ivRefs);
        }
        ivRefs.add(new WeakReference<ImageView>(iv));
    }


    public static void clearImage(ImageView iv) {
        if (iv == null) return;
        iv.setImageDrawable(null);
    }

    public static void recycleBitmap(Bitmap bitmap) {
        // The isRecycled check makes repeated calls on one bitmap harmless.
        if(bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
