/*
 * An ImageView that renders one shared monitor's pixel array into a bitmap obtained from the meet
 * session. initView records the monitor size and the ARGB array and builds a Canvas over that
 * bitmap. updateView redraws the whole monitor onto the canvas, or retries initialization if no
 * canvas exists yet. drawMonitor picks a full-resolution or a half-resolution path through the
 * halfScale flag, which starts false. release drops every reference, after which the getters
 * return -1 and an empty rect.
 */
package com.belrazo.binder.livemeet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.widget.ImageView;

import com.belrazo.binder.capture.CaptureTypes;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.Size;

public class ScreenShareView extends ImageView {
    private static final String TAG = ScreenShareView.class.getSimpleName();

    /**
     * Obtained from MeetManager's session, not created here, and drawn into in place through
     * canvas.
     */
    private Bitmap bitmap;
    private CaptureTypes.MonitorInfo monitor;
    /**
     * Stored row-major with a row length equal to the monitor width, which drawPixels uses as its
     * stride.
     */
    private int[] pixels;
    private Size size = new Size(0, 0);

    private Canvas canvas;
    private int[] halfPixels;

    private boolean halfScale;


    /**
     * Returns -1 when no monitor is held, for example after release.
     */
    public int getMonitorId() {
        if (monitor != null) {
            return monitor.monitorId;
        } else {
            return -1;
        }
    }

    /**
     * Returns a new empty rect rather than null when no monitor is held.
     */
    public Rect getMonitorRect() {
        if (monitor != null) {
            return monitor.rcMonitor;
        } else {
            return new Rect(0, 0, 0, 0);
        }
    }

    // Returns the view's own transformation matrix instead of the image matrix.
    @SuppressLint("NewApi")
    public Matrix getImageMatrix() {
        return getMatrix();
    }

    public ScreenShareView(CaptureTypes.MonitorInfo monitorInfo, Context context) {
        super(context);
        monitor = monitorInfo;
    }

    public void release() {
        Logger.debug(TAG, "release");
        pixels = null;
        releaseInternal();
        bitmap = null;

        monitor = null;

        canvas = null;

        halfPixels = null;
    }

    private void releaseInternal() {
        Logger.debug(TAG, "release");

    }


    /**
     * The monitor argument supplies only the size. Drawing uses the monitor given to the
     * constructor.
     */
    public void initView(final CaptureTypes.MonitorInfo monitor, final int[] pixels) {
        Logger.debug(TAG, "initView");

        size = new Size(monitor.rcMonitor.width(), monitor.rcMonitor.height());
        this.pixels = pixels;

        initBitmap();
    }

    private void initBitmap() {
        // A zero-size monitor skips all drawing and leaves bitmap untouched.
        if (size.width > 0 && size.height > 0) {
            bitmap = MeetManager.getMeetSession().getMonitorBitmap();

            // With no usable shared bitmap, bitmap stays null, so onDraw draws nothing and the
            // next updateView calls here again.
            if (null == bitmap || bitmap.isRecycled()) {
                Logger.debug(TAG, "initBitmap ScreenShare Monitor Bitmap is NULL");
                bitmap = null;
                return;
            }

            if (canvas != null) {
                canvas = null;
                System.gc();
            }
            // The canvas wraps the shared bitmap, so drawMonitor writes straight into the
            // displayed image.
            canvas = new Canvas(bitmap);

            drawMonitor(canvas, monitor.rcMonitor);//Draw Monitor
            setImageBitmap(bitmap);

            // An opaque dark gray shows wherever the bitmap does not cover the view.
            setBackgroundColor(0xff333333);
        }

    }


    /**
     * rcUpdated is only logged. The full monitor rect is redrawn from the array stored by
     * initView.
     */
    public void updateView(Rect rcUpdated, int[] pixels) {
        Logger.debug(TAG, "updateView rcUpdated=" + rcUpdated.toString());

        if (canvas != null) {
            drawMonitor(canvas, monitor.rcMonitor);
            invalidate();
        } else {
            initBitmap();
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Skipping the draw avoids drawing a recycled or missing bitmap.
        if (null == bitmap || bitmap.isRecycled()) {
            return;
        }
        super.onDraw(canvas);

    }


    private void drawMonitor(Canvas canvas, Rect rcUpdated) {
        if (halfScale) {
            drawHalfPixels(canvas, rcUpdated);
        } else {
            drawPixels(canvas, rcUpdated);
        }
    }


    /**
     * Copies a region of pixels into the bitmap at the same local position. Example: for the full
     * monitor rect of a 1920x1080 monitor at (1920,0), the local rect is (0,0,1920,1080), so
     * offset=0 and stride=1920, and row r starts at index r*1920.
     */
    private void drawPixels(Canvas canvas, Rect rcUpdated) {
        if (bitmap.isRecycled()) {
            return;
        }

        canvas.save();

        int monitorWidth = monitor.rcMonitor.width();

        Rect localRect = toLocalRect(rcUpdated);

        int localWidth = localRect.width();
        int localHeight = localRect.height();

        int left = localRect.left;
        int top = localRect.top;

        // After toLocalRect, localWidth always equals the monitor width, so this is the usual
        // row-major index.
        int offset = top * localWidth + left;
        int stride = monitorWidth;

        canvas.drawBitmap(pixels, offset, stride, left, top,
                localWidth, localHeight, false, null);

        canvas.restore();
    }


    /**
     * Does nothing until halfPixels exists. Width, height and stride are halved to match a buffer
     * sampled at every other pixel.
     */
    private void drawHalfPixels(Canvas canvas, Rect rcUpdated) {
        if (halfPixels == null) {
            return;
        }
        canvas.save();

        //copy half pixel
        copyHalfPixels(rcUpdated);

        int monitorWidth = monitor.rcMonitor.width();


        int stride = monitorWidth / 2;

        Rect localRect = toLocalRect(rcUpdated);
        int localWidth = localRect.width() / 2;
        int localHeight = localRect.height() / 2;

        int left = localRect.left;
        int top = localRect.top;

        int offset = top * localWidth / 2 + left;
        canvas.drawBitmap(halfPixels, offset, stride, left, top,
                localWidth, localHeight, false, null);

        canvas.restore();
    }


    /**
     * Walks every other row and column of pixels and writes the right-hand neighbour of each
     * sampled pair into halfPixels in order. The break leaves only the inner loop, so later rows
     * check the same limit of a quarter of pixels.length again.
     */
    private void copyHalfPixels(Rect rcUpdated) {
        Rect localRect = toLocalRect(rcUpdated);

        int width = localRect.width();
        int height = localRect.height();

        //half canvas
        long data = 0;
        int indexOfHalf = 0;
        int[] storageData = new int[1];
        for (int i = 0; i < height; i += 2) {
            for (int j = 0; j < width; j += 2) {
                int right = (j + 1);

                data = pixels[i * width + j];
                long data2 = pixels[i * width + right];

                if (indexOfHalf >= pixels.length / 4) {
                    Logger.debug(TAG, "i=" + i + "j=" + j + " indexOfHalf=" + indexOfHalf);
                    break;
                }
                //copy half

                halfPixels[indexOfHalf] = (int) data2;

                indexOfHalf++;
            }
        }

    }

    /**
     * Shifts the rect by the monitor's top-left corner and forces its size to the whole monitor,
     * whatever size remoteRect had. Example: monitor (1920,0,3840,1080) with remote (1920,0,…)
     * gives (0,0,1920,1080).
     */
    private Rect toLocalRect(Rect remoteRect) {

        // This aliases the monitor's own rect. It is only read, and the copy below is the one that
        // gets changed.
        Rect localRect = monitor.rcMonitor;

        Rect changeRect = new Rect(remoteRect);
        changeRect.left -= localRect.left;
        changeRect.top -= localRect.top;
        changeRect.right = changeRect.left + localRect.width();
        changeRect.bottom = changeRect.top + localRect.height();

        return changeRect;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Logs the size change and passes it through unchanged.
        Logger.error(TAG, "onSizeChanged w=" + w + " h=" + h + " oldW=" + oldw + " oldh=" + oldh);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Logs the bounds and defers the layout to ImageView.
        Logger.error(TAG, "onLayout left=" + left + " right=" + right + " top=" + top + " bottom=" + bottom);
        super.onLayout(changed, left, top, right, bottom);
    }
}
