/*
 * Static helpers for the MXGLView that renders into a caller's ViewGroup: they find an existing
 * view among its children, create a new one from a Context, and add or remove it.
 */
package com.belrazo.mxvideo.util;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.mxvideo.render.MXGLView;

public class MXRenderViewUtil {

    /**
     * Scans direct children only and returns the first MXGLView, or null if there is none. More
     * than one child is logged as an error, but the scan still runs.
     */
    public static MXGLView getRenderView(ViewGroup viewGroup) {
        MXGLView renderView = null;
        if(viewGroup.getChildCount() > 1) {
           Log.e("Render Info","child count of viewgroup is " + viewGroup.getChildCount());
        }
        for(int i = 0; i < viewGroup.getChildCount(); ++i) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof MXGLView) {
                renderView = (MXGLView)child;
                break;
            }
        }

        return renderView;
    }

    public static void attachRenderView(ViewGroup viewGroup, MXGLView mxglView) {
        viewGroup.addView(mxglView);
    }

    public static void detachRenderView(ViewGroup viewGroup, MXGLView mxglView) {
        viewGroup.removeView(mxglView);
    }

    public static MXGLView createRenderView(Context context) {
        return new MXGLView(context);
    }

}
