/*
 * Static helpers that create an MXGLView with its default setup, add it to or remove it from a
 * ViewGroup, and find it among a group's direct children.
 */
package com.belrazo.mxvideo.util;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.mxvideo.render.MXGLView;

public class MXRenderViewUtil {

    //在ViewGroup里面查找MXGLView
    public static MXGLView getRenderView(ViewGroup viewGroup) {

        // The MXGLView is not within the view group expected.
        if(viewGroup.getChildCount() > 1)
        {
            Log.e("Render Info", "child count of viewgroup is " + viewGroup.getChildCount());
        }
        // Only direct children are searched, and the first MXGLView found is returned, or null if
        // there is none. More than one child is logged as an error, but the search still runs.
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            View view =  viewGroup.getChildAt(i);
            if(view instanceof MXGLView) {
                return (MXGLView)(view);
            }
        }
        return null;
    }

    //添加MXGLView到ViewGroup成为ViewGroup的子View
    public static void attachRenderView(ViewGroup viewGroup, MXGLView renderView) {
        viewGroup.addView(renderView);
    }


    //将MXGLView和ViewGroup取消绑定，成为MXGLView的父View的子View的取消了绑定，如果这个子View被显示在屏幕上了，屏幕上的这个子View也会随之消失。
    public static void detachRenderView(ViewGroup viewGroup, MXGLView renderView) {
        viewGroup.removeView(renderView);

    }

    //创建MXGLView对象
    public static MXGLView createRenderView(Context context) {
        // The one-argument constructor sets GLES 2, when-dirty rendering and a new renderer.
        return new MXGLView(context);
    }


}
