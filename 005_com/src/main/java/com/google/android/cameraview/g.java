/*
 * Camera preview backed by a TextureView inflated into the parent layout. Surface availability and
 * size changes store the new size in the base class, recompute the display transform and then fire
 * the base callback. Destroying the surface zeroes the size. The transform built in j() depends on
 * field b, the display orientation in degrees.
 */
package com.google.android.cameraview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;

@TargetApi(14)
class g extends e {

    private final TextureView a;

    /**
     * Display orientation in degrees; j() treats 90 and 270 as landscape and 180 as upside down.
     */
    private int b;

    g(Context context, ViewGroup parent) {
        final View view = View.inflate(context, R.layout.texture_view, parent);
        a = (TextureView) view.findViewById(R.id.texture_view);
        a.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The size must be stored before j(), which reads it through g() and h(); d() then
                // fires the base callback once the transform is set.
                g.this.a(width, height);
                g.this.j();
                g.this.d();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                g.this.a(width, height);
                g.this.j();
                g.this.d();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // A zero size marks the surface as gone; returning true lets the TextureView
                // release the SurfaceTexture.
                g.this.a(0, 0);
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    SurfaceTexture i() {
        return a.getSurfaceTexture();
    }

    @Override
    Class b() {
        return SurfaceTexture.class;
    }

    @Override
    View a() {
        return a;
    }

    @Override
    boolean c() {
        return a.getSurfaceTexture() != null;
    }

    void j() {
        Matrix matrix = new Matrix();
        // For 90 or 270, map the view's four corners onto rotated corners; e.g. with b=90 on
        // 1080x1920, the top-left corner goes to (0,1920).
        if (b % 180 == 90) {
            final int width = g();
            final int height = h();
            // Rotate the camera preview when the screen is landscape.
            matrix.setPolyToPoly(
                    new float[]{
                            0.f, 0.f, // top left
                            width, 0.f, // top right
                            0.f, height, // bottom left
                            width, height, // bottom right
                    }, 0,
                    b == 90 ?
                            // Clockwise
                            new float[]{
                                    0.f, height, // top left
                                    0.f, 0.f, // top right
                                    width, height, // bottom left
                                    width, 0.f, // bottom right
                            } : // Counter-clockwise
                            new float[]{
                                    width, 0.f, // top left
                                    width, height, // top right
                                    0.f, 0.f, // bottom left
                                    0.f, height, // bottom right
                            }, 0,
                    4);
        } else if (b == 180) {
            // Upside-down case: rotate half a turn about the view centre; integer division drops a
            // half pixel on odd sizes.
            matrix.postRotate(180, g() / 2, h() / 2);
        }
        a.setTransform(matrix);
    }

    @Override
    Object f() {
        return i();
    }
}
