/*
 * Shows one shared monitor of a screen share by drawing an int pixel array into a bitmap supplied
 * by LiveMeetManager and displaying it as an ImageView. initView records the monitor size and the
 * pixel array, then calls initBitmap. initBitmap wraps the bitmap in a Canvas once the size is
 * non-zero and the bitmap is live. updateView later redraws into that canvas, or retries
 * initBitmap while no canvas exists. drawRegion picks a full-size or half-size path based on
 * halfMode, and both paths first convert the monitor rect to local coordinates.
 */
package com.belrazo.binder.livemeet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.widget.ImageView;

import com.belrazo.binder.model.screenshare.MonitorInfo;
import com.belrazo.binder.util.Dimens;
import com.belrazo.binder.util.Logger;

public class ScreenShareView extends ImageView {
    private static final String logTag = ScreenShareView.class.getSimpleName();

    private Dimens monitorSize = new Dimens(0, 0);

    private int[] pixels;
    private Bitmap screenBitmap;
    private boolean halfMode;

    private Canvas canvas;

    private int[] halfPixels;

    private MonitorInfo monitor;

    /**
     * -1 stands for no monitor, as after release.
     */
    public int getMonitorId() {
        if (monitor != null) {
            return monitor.id;
        }
        return -1;
    }

    public Rect getMonitorRect() {
        if (monitor != null) {
            return monitor.rect;
        }
        // An empty rect is returned instead of null once the monitor is released.
        return new Rect(0, 0, 0, 0);
    }

    /**
     * Replaces ImageView's image matrix with the view's own transform matrix from View.getMatrix.
     */
    @SuppressLint("NewApi")
    public Matrix getImageMatrix() {
        return this.getMatrix();
    }

    public ScreenShareView(MonitorInfo monitorInfo, Context context) {
        super(context);
        this.monitor = monitorInfo;
    }

    /**
     * Only drops references; the bitmap obtained from LiveMeetManager is not recycled here.
     * Afterwards getMonitorId and getMonitorRect return their defaults.
     */
    public void release() {
        Logger.d(logTag, "release");
        pixels = null;
        logRelease();
        screenBitmap = null;
        monitor = null;
        canvas = null;
        halfPixels = null;
    }

    private void logRelease() {
        Logger.d(logTag, "release");
    }

    public void initView(MonitorInfo monitorInfo, int[] pixels) {
        Logger.d(logTag, "initView");
        this.monitorSize = new Dimens(monitorInfo.rect.width(), monitorInfo.rect.height());
        this.pixels = pixels;
        initBitmap();
    }

    private void initBitmap() {
        // A monitor rect with zero width or height leaves the view without a bitmap or canvas.
        if (monitorSize.width > 0 && monitorSize.height > 0) {
            screenBitmap = LiveMeetManager.getInstance().getScreenShareBitmap();
            // A missing or recycled shared bitmap leaves canvas null, so the next updateView tries
            // initBitmap again.
            if (screenBitmap == null || screenBitmap.isRecycled()) {
                Logger.d(logTag, "initBitmap ScreenShare Monitor Bitmap is NULL");
                screenBitmap = null;
                return;
            }

            if (canvas != null) {
                canvas = null;
                System.gc();
            }
            canvas = new Canvas(screenBitmap);
            drawRegion(canvas, monitor.rect);

            setImageBitmap(screenBitmap);
            setBackgroundColor(0xFF333333);
        }
    }

    public void updateView(Rect rcUpdated, int[] pixels) {
        Logger.d(logTag, "updateView rcUpdated=" + rcUpdated.toString());

        // The whole monitor rect is redrawn from the stored pixel array, and invalidate schedules
        // onDraw to show the result.
        if (canvas != null) {
            drawRegion(canvas, monitor.rect);
            invalidate();
        } else {
            initBitmap();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips drawing a recycled bitmap, which Canvas would reject with an exception.
        if (screenBitmap == null || screenBitmap.isRecycled()) {
            return;
        }

        super.onDraw(canvas);
    }

    private void drawRegion(Canvas canvas, Rect rect) {
        if (halfMode) {
            drawHalf(canvas, rect);
        } else {
            drawFull(canvas, rect);
        }
    }

    private void drawFull(Canvas canvas, Rect rect) {
        if (screenBitmap.isRecycled()) {
            return;
        }
        canvas.save();

        // The stride is the monitor width, so each row of the pixel array is one monitor row. With
        // the monitor at the origin, the whole frame is drawn from offset 0 at (0,0), and hasAlpha
        // false draws the pixels as opaque.
        int stride = monitor.rect.width();
        Rect rcLocal = toLocalRect(rect);
        int rcWidth = rcLocal.width();
        int rcHeight = rcLocal.height();
        int x = rcLocal.left;
        int y = rcLocal.top;
        int offset = y * rcWidth + x;
        canvas.drawBitmap(pixels, offset, stride, x, y, rcWidth, rcHeight, false, null);
        canvas.restore();
    }

    private void drawHalf(Canvas canvas, Rect rect) {
        if (halfPixels == null) {
            return;
        }

        canvas.save();

        fillHalfPixels(rect);

        // Stride and size are halved; for example, a 1280x720 monitor draws a 640x360 image.
        int stride = monitor.rect.width() / 2;
        Rect rcLocal = toLocalRect(rect);
        int rcWidth = rcLocal.width() / 2;
        int rcHeight = rcLocal.height() / 2;
        int x = rcLocal.left;
        int y = rcLocal.top;
        int offset = y * rcWidth / 2 + x;
        canvas.drawBitmap(halfPixels, offset, stride, x, y, rcWidth, rcHeight, false, null);
        canvas.restore();
    }

    private void fillHalfPixels(Rect rect) {
        Rect rcLocal = toLocalRect(rect);
        int rcWidth = rcLocal.width();
        int rcHeight = rcLocal.height();

        int indexOfHalf = 0;
        int[] buffer = new int[1];
        // Walks every second row and column and keeps one pixel from each 2x2 block, the one at
        // column j+1, so a 4x4 frame yields 4 entries. Once the index reaches a quarter of the
        // pixel array length, the break leaves only the current row, and every later row breaks at
        // its first step.
        for (int i = 0; i < rcHeight; i += 2) {
            for (int j = 0; j < rcWidth; j += 2) {
                long evenPixel = pixels[i * rcWidth + j];
                long oddPixel = pixels[i * rcWidth + j + 1];
                if (indexOfHalf >= pixels.length / 4) {
                    Logger.d(logTag, "i=" + i + "j=" + j + " indexOfHalf=" + indexOfHalf);
                    break;
                }
                halfPixels[indexOfHalf] = (int) oddPixel;
                indexOfHalf++;
            }
        }
    }

    /**
     * Shifts the rect into monitor-local coordinates and forces its size to the monitor's. For
     * example, monitor (100,50,1380,770) with input left 100 and top 50 gives (0,0,1280,720).
     */
    private Rect toLocalRect(Rect rect) {
        Rect monitorRect = monitor.rect;
        Rect rcLocal = new Rect(rect);
        rcLocal.left -= monitorRect.left;
        rcLocal.top -= monitorRect.top;
        rcLocal.right = rcLocal.left + monitorRect.width();
        rcLocal.bottom = rcLocal.top + monitorRect.height();
        return rcLocal;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldh) {
        Logger.i(logTag, "onSizeChanged w=" + w + " h=" + h + " oldW=" + oldW + " oldh=" + oldh);
        super.onSizeChanged(w, h, oldW, oldh);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Logger.i(logTag, "onLayout left=" + left + " right=" + right + " top=" + top + " bottom="
                + bottom);
        super.onLayout(changed, left, top, right, bottom);
    }
}
