package com.google.android.cameraview;

import android.view.SurfaceHolder;
import android.view.View;

/**
 * Encapsulates all the operations related to camera preview in a backward-compatible manner.
 */
abstract class e {

    interface a {
        void a();
    }

    private a a;

    private int b;

    private int c;

    /**
     * Must be set before d() runs.
     */
    void a(a callback) {
        a = callback;
    }

    abstract Class b();

    abstract View a();

    abstract boolean c();

    /**
     * Throws NullPointerException if no callback was set through a(a).
     */
    protected void d() {
        a.a();
    }

    // View data implementation is API-dependent
    SurfaceHolder e() {
        return null;
    }
    /**
     * Null by default; g returns its SurfaceTexture here.
     */
    Object f(){
        return null;
    }

    /**
     * Surface size in pixels; g sets 0, 0 when its surface is destroyed.
     */
    void a(int width, int height) {
        b = width;
        c = height;
    }

    int g() {
        return b;
    }

    int h() {
        return c;
    }
}
