/*
 * Tracks display rotation and reports it in degrees to subclasses. a(Display) attaches a display,
 * enables an orientation listener and reports the current rotation at once. After that, the
 * listener reports only when the display's rotation value changes, and a() disables listening and
 * drops the display. Each report goes through b(int), which stores the degrees before calling the
 * abstract a(int).
 */
package com.google.android.cameraview;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;

/**
 * Computes the orientation offset due to the device orientation.
 */
abstract class d {

    static final SparseIntArray b = new SparseIntArray();
    static {
        b.put(Surface.ROTATION_0, 0);
        b.put(Surface.ROTATION_90, 90);
        b.put(Surface.ROTATION_180, 180);
        b.put(Surface.ROTATION_270, 270);
    }

    private int d_2 = 0;

    Display c;

    private final OrientationEventListener a;

    public d(Context context) {
        a = new OrientationEventListener(context) {

            // Last rotation seen by the listener; starting at -1 forces its first real reading to
            // be reported.
            private int b = -1;

            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN || d.this.c == null) {
                    return;
                }
                final int rotation = d.this.c.getRotation();
                if (b != rotation) {
                    b = rotation;
                    d.this.b(d.b.get(rotation));
                }
            }
        };
    }

    public void a(Display display) {
        c = display;
        a.enable();
        b(b.get(display.getRotation()));
    }

    public void a() {
        a.disable();
        c = null;
    }

    public int b() {
        return d_2;
    }

    void b(int displayOrientation) {
        d_2 = displayOrientation;
        a(displayOrientation);
    }

    public abstract void a(int displayOrientation);
}
