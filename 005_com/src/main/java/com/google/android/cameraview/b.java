/*
 * Abstract camera controller for different API versions. Subclasses implement the abstract
 * operations, while the base keeps the callback b and preview d given at construction, plus a
 * preview callback that a(PreviewCallback) can set later.
 */
package com.google.android.cameraview;

import android.view.View;

import java.util.Set;

/**
 * This encapsulates all the operations for camera in different API versions.
 */
abstract class b {

    interface a {

        void a();

        void b();

        void a(byte[] data);
    }

    protected CameraView.PreviewCallback c_2;

    protected final a b;

    protected final e d;

    b(a callback, e preview) {
        b = callback;
        d = preview;
    }

    /**
     * Delegates to the preview, so the controller holds no view of its own.
     */
    View m() {
        return d.a();
    }


    abstract boolean a();

    abstract void b();

    abstract boolean d();

    abstract void a(int facing);

    abstract int e();

    abstract Set<AspectRatio> f();

    abstract boolean a(AspectRatio ratio);

    abstract AspectRatio g();

    abstract void a(boolean autoFocus);

    abstract boolean h();

    abstract void b(int flash);

    abstract int i();

    abstract void j();

    abstract void c(int displayOrientation);

    public void a(CameraView.PreviewCallback previewCallback) {
        c_2 = previewCallback;
    }
}
