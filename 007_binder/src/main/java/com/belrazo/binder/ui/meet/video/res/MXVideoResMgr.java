/*
 * Holds process-wide video UI resources: a string-to-resource-id table filled through put and read
 * through get, and several bitmaps that are each decoded from the application's resources on first
 * request and kept in a static field. Each getter returns the cached instance on later calls, so
 * all callers share the same Bitmap objects.
 */
package com.belrazo.binder.ui.meet.video.res;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.ApplicationDelegate;

import java.util.HashMap;
import java.util.Map;

public class MXVideoResMgr {

    static Bitmap gDefaultAvatar;

    static Bitmap gImgExpand = null;

    static Bitmap gBmpCollapse = null;

    static Bitmap gBmpMinimize = null;

    static Bitmap gBmpRestoreOn = null;

    static Bitmap gBmpPresenter = null;

    /**
     * Static, so every caller shares it; put with an existing key replaces its id.
     */
    private static Map<String, Integer> resMap = new HashMap<>();

    public static void put(String key, int id){
        resMap.put(key, id);
    }
    public static int get(String key){
        // For a key never passed to put, the map returns null and unboxing it to int throws
        // NullPointerException, so each key must be registered first.
        return resMap.get(key);
    }


    public static Bitmap getDefaultAvatar() {
        // A null field means not yet loaded or a failed decode; BitmapFactory returns null when it
        // cannot decode, so a failed load is retried on the next call.
        if (gDefaultAvatar != null)
            return gDefaultAvatar;

        gDefaultAvatar = BitmapFactory.decodeResource(ApplicationDelegate.getContext().getResources(), R.drawable.video_default_avatar);
        return gDefaultAvatar;
    }

    public static Bitmap getExpandIcon() {
        if (gImgExpand != null)
            return gImgExpand;

        gImgExpand = BitmapFactory.decodeResource(ApplicationDelegate.getContext().getResources(), R.drawable.video_thumbs_expand);
        return gImgExpand;
    }

    public static Bitmap getCollapseIcon() {
        if (gBmpCollapse != null)
            return gBmpCollapse;
        gBmpCollapse = BitmapFactory.decodeResource(ApplicationDelegate.getContext().getResources(), R.drawable.video_thumbs_collapse);
        return gBmpCollapse;
    }

    public static int getCollapseIconHeight() {
        // Goes through the getter rather than the field so the bitmap is decoded on first use; 88
        // is returned only when decoding yields null.
        if (getCollapseIcon() != null)
            return gBmpCollapse.getHeight();

        return 88;
    }

    public static Bitmap getMinimizeIcon() {
        if (gBmpMinimize != null)
            return gBmpMinimize;
        gBmpMinimize = BitmapFactory.decodeResource(ApplicationDelegate.getContext().getResources(), R.drawable.video_thumbs_minimize);
        return gBmpMinimize;
    }

    public static Bitmap getRestoreIcon() {
        if (gBmpRestoreOn != null)
            return gBmpRestoreOn;
        gBmpRestoreOn = BitmapFactory.decodeResource(ApplicationDelegate.getContext().getResources(), R.drawable.video_thumbs_restore);
        return gBmpRestoreOn;
    }

    public static Bitmap getPresenterIndicator() {
        if (gBmpPresenter != null)
            return gBmpPresenter;
        gBmpPresenter = BitmapFactory.decodeResource(ApplicationDelegate.getContext().getResources(), R.drawable.liveshare_presenter_indicator);
        return gBmpPresenter;
    }

    public static void releaseAllBitmap() {
    }
}
