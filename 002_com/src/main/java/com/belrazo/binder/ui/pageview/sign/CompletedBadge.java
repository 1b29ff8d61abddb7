/*
 * Paints a round badge: a white disc, a disc in the given color inset inside it, and a drawable
 * resource image centered on top, with the geometry recomputed from the canvas size on every draw.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belrazo.binder.ui.app.ApplicationDelegate;

public class CompletedBadge extends Drawable {
    private Paint fillPaint, borderPaint;
    private int resourceId;
    private int center;

    public CompletedBadge(int color, int resourceId) {
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.WHITE);
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(color);
        this.resourceId = resourceId;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Center and radius come from the canvas's shorter side, not the drawable bounds; a
        // 200x120 canvas gives center 60, so the white disc has radius 60 and the colored one 56,
        // leaving a 4-pixel white ring.
        center = Math.min(canvas.getWidth(), canvas.getHeight()) / 2;
        canvas.drawCircle(center, center, center, borderPaint);
        canvas.drawCircle(center, center, center - 4, fillPaint);
        Bitmap bitmap = BitmapFactory.decodeResource(ApplicationDelegate.getContext().getResources(), resourceId);
        // Half the image size is subtracted so the image sits on the disc center; a 24x24 image
        // lands at 48,48.
        canvas.drawBitmap(bitmap, center - bitmap.getWidth() / 2, center - bitmap.getHeight() / 2, new Paint());
    }

    /**
     * Requested alpha and color filters are not stored or applied to the paints.
     */
    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
