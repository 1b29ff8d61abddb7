// Stand-in for the JNI entry of the native video renderer (the "mxvideo" library), which no
// registry serves and which can't run here: MXGLView hands it a render handle to size and draw
// each frame; with no native renderer there is nothing to draw, so both calls do nothing.
package com.belrazo.mxvideo.render;

public class MXGLRenderJNI {
    public static void glRenderOnSurfaceChanged(long renderHandle, int width, int height) {
    }

    public static void glRenderDrawScene(long renderHandle, int flags, int width, int height) {
    }
}
