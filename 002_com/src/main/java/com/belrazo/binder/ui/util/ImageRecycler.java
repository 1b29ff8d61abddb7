/*
 * Tracks views under keys so their images can be released in one call. Class keys, other object
 * keys and adapter keys each get their own lazily created WeakHashMap of weakly referenced views,
 * so this registry keeps neither keys nor views alive. Recycling a key clears every still-live
 * view, then drops that key's list, so recycling the same key again does nothing until views are
 * added.
 */
package com.belrazo.binder.ui.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.belrazo.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * For recycling image views.
 */
public class ImageRecycler {

    private static final String logTag = "ImageRecycler";

    /**
     * Separate namespaces: each recycle method reads only its own map.
     */
    private static Map<Class<?>, List<WeakReference<ImageView>>> classViews;
    private static Map<Object, List<WeakReference<ImageView>>> keyedViews;
    private static Map<Object, List<WeakReference<View>>> adapterViews;

    private ImageRecycler() {
    }

    /**
     * Overloads are chosen by static type, so a Class passed as Object goes to keyedViews and must
     * be recycled through recycle(Object). Adding a view twice stores two references.
     */
    public static void add(Class<?> idx, ImageView image) {
        if (null == image) {
            return;
        }

        if (null == classViews) {
            classViews = new WeakHashMap<Class<?>, List<WeakReference<ImageView>>>();
        }
        List<WeakReference<ImageView>> array = classViews.get(idx);
        if (null == array) {
            array = new ArrayList<WeakReference<ImageView>>();
            classViews.put(idx, array);
        }
        array.add(new WeakReference<ImageView>(image));
    }

    public static void addAdapterView(Object idx, View view) {
        if (null == view) {
            return;
        }

        if (null == adapterViews) {
            adapterViews = new WeakHashMap<Object, List<WeakReference<View>>>();
        }
        List<WeakReference<View>> array = adapterViews.get(idx);
        if (null == array) {
            array = new ArrayList<WeakReference<View>>();
            adapterViews.put(idx, array);
        }
        array.add(new WeakReference<View>(view));
    }

    public static void recycleAdapterView(Object idx) {
        if (null == adapterViews) {
            return;
        }

        List<WeakReference<View>> array = adapterViews.get(idx);
        if (null == array) {
            return;
        }

        // A collected view yields null, which is passed as is to AndroidUtils.unbindDrawables.
        for (WeakReference<View> image : array) {
            AndroidUtils.unbindDrawables(image.get());
        }
        array.clear();
        adapterViews.remove(idx);
    }

    public static void add(Object idx, ImageView image) {
        if (null == image) {
            return;
        }

        if (null == keyedViews) {
            keyedViews = new WeakHashMap<Object, List<WeakReference<ImageView>>>();
        }
        List<WeakReference<ImageView>> array = keyedViews.get(idx);
        if (null == array) {
            array = new ArrayList<WeakReference<ImageView>>();
            keyedViews.put(idx, array);
        }
        array.add(new WeakReference<ImageView>(image));
    }

    public static void recycle(Class<?> idx) {
        if (null == classViews) {
            return;
        }

        List<WeakReference<ImageView>> array = classViews.get(idx);
        if (null == array) {
            return;
        }

        Log.d(logTag, "recycle() with key: " + idx);
        for (WeakReference<ImageView> image : array) {
            recycle(image.get());
        }
        array.clear();
        classViews.remove(idx);
    }

    /**
     * A key whose static type is ImageView or Bitmap selects those overloads instead.
     */
    public static void recycle(Object idx) {
        if (null == keyedViews) {
            return;
        }

        List<WeakReference<ImageView>> array = keyedViews.get(idx);
        if (null == array) {
            return;
        }

        Log.d(logTag, "recycle() with key: " + idx);
        for (WeakReference<ImageView> image : array) {
            recycle(image.get());
        }
        array.clear();
        keyedViews.remove(idx);
    }

    public static void recycle(ImageView image) {
        if (image == null) {
            return;
        }

        // This only detaches the drawable; the bitmap behind it is not recycled.
        image.setImageDrawable(null);
    }

    public static void recycle(Bitmap bitmap) {
        // The isRecycled check makes repeated calls harmless, and a null bitmap is ignored.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

}
