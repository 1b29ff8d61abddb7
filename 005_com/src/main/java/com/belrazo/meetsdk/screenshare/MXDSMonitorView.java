/*
 * Renders one remote monitor as a background layer. initView records the monitor and its pixel
 * array, and initBitmap then takes a shared bitmap from the session's screen share provider, wraps
 * it in a canvas and draws the pixels into it. updateView redraws the whole monitor rectangle into
 * that canvas, or retries initBitmap when there is no canvas yet. Drawing goes through drawFull,
 * or through a downsampled halfPixels buffer when useHalfScale is set. release drops every
 * reference, so nothing is drawn afterwards.
 */
package com.belrazo.meetsdk.screenshare;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer;
import com.belrazo.meetsdk.MeetClient;
import com.belrazo.meetsdk.share.Size;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MXDSMonitorView extends BackgroundLayer {
    private static Logger logger = LoggerFactory.getLogger(MXDSMonitorView.class);

    private MxScreenShareProvider.Monitor monitor;
    /**
     * Zero until initView, which makes initBitmap skip drawing.
     */
    private Size monitorSize = new Size(0L, 0L);
    private Bitmap bitmap;
    private Canvas canvas;
    private int[] pixels;
    private int[] halfPixels;
    private boolean useHalfScale;

    public MXDSMonitorView(MxScreenShareProvider.Monitor monInfo, Context context) {
        super(context);
        this.monitor = monInfo;
    }

    public MXDSMonitorView(Context context) {
        super(context);
    }

    public void release() {
        logger.debug("release");
        pixels = null;
        logRelease();
        bitmap = null;
        monitor = null;

        canvas = null;
        halfPixels = null;
    }

    private void logRelease() {
        logger.debug("release");
    }

    public void initView(MxScreenShareProvider.Monitor monitor, int[] pixels) {
        logger.debug("initView");
        this.monitor = monitor;
        this.monitorSize = new Size(monitor.rcMonitor.width(), monitor.rcMonitor.height());

        this.pixels = pixels;
        initBitmap();
    }

    private void initBitmap() {

        if (this.monitorSize.width > 0 && this.monitorSize.height > 0) {
            // The bitmap comes from the screen share provider instead of being allocated here.
            // Without a session provider, any bitmap already held is kept.
            if (MeetClient.getClient().getSessionProvider() != null) {
                bitmap = ((MxScreenShareProvider) MeetClient.getClient().getSessionProvider()
                        .getScreenShareProvider()).getMonitorBitmap();
            }

            // A missing or recycled bitmap leaves the view without a canvas, so the next
            // updateView tries again.
            if (null == bitmap || bitmap.isRecycled()) {
                logger.debug("initBitmap ScreenShare Monitor Bitmap is NULL");
                bitmap = null;
                return;
            }

            if (canvas != null) {
                canvas = null;
                System.gc();
            }

            canvas = new Canvas(bitmap);
            drawMonitor(canvas, monitor.rcMonitor);

            this.setImageBitmapResetBase(bitmap, true, 0);
            setBackgroundColor(0xff333333);
        }

    }

    /**
     * rcUpdated is only logged. Each update redraws the full monitor rectangle from the pixels
     * array stored by initView.
     */
    public void updateView(Rect rcUpdated, int[] pixels) {
        logger.debug("updateView rcUpdated=" + rcUpdated.toString());

        if (canvas != null) {
            drawMonitor(canvas, monitor.rcMonitor);
            invalidate();
        } else {
            initBitmap();
        }
    }

    public void destroyView() {
        logger.error("destroyView");
        release();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips drawing while the bitmap is missing or recycled, as it is after release.
        if (null == bitmap || bitmap.isRecycled()) {
            return;
        }
        super.onDraw(canvas);
    }


    private void drawMonitor(Canvas canvas, Rect rcUpdated) {
        if (useHalfScale) {
            drawHalf(canvas, rcUpdated);
        } else {
            drawFull(canvas, rcUpdated);
        }
    }

    /**
     * Converts the rectangle to monitor-relative coordinates, then copies w by h pixels into the
     * canvas using the monitor width as the row stride. For the full monitor rectangle, left and
     * top are 0, so the offset is 0 and the whole frame is copied.
     */
    private void drawFull(Canvas canvas, Rect rcUpdated) {
        if (bitmap.isRecycled())
            return;

        canvas.save();
        int cx = monitor.rcMonitor.width();
        rcUpdated = getRelativeRect(rcUpdated);
        int w = rcUpdated.width();
        int h = rcUpdated.height();
        int left = rcUpdated.left;
        int top = rcUpdated.top;

        int offset = top * w + left;
        canvas.drawBitmap(pixels, offset, cx, left, top, w, h, false, null);

        canvas.restore();
    }

    private void drawHalf(Canvas canvas, Rect rcUpdated) {
        if (null == this.halfPixels) {
            return;
        }
        canvas.save();

        fillHalfPixels(rcUpdated);
        int cx = monitor.rcMonitor.width() / 2;

        rcUpdated = getRelativeRect(rcUpdated);
        int w = rcUpdated.width() / 2;
        int h = rcUpdated.height() / 2;
        int left = rcUpdated.left;
        int top = rcUpdated.top;

        int offset = top * w / 2 + left;
        canvas.drawBitmap(this.halfPixels, offset, cx, left, top, w, h, false, null);

        canvas.restore();
    }

    /**
     * Walks every second row and column of the relative rectangle and writes into halfPixels the
     * entry to the right of each sampled position. A row is cut short once the index reaches a
     * quarter of the pixels length.
     */
    private void fillHalfPixels(Rect rcUpdated) {
        rcUpdated = getRelativeRect(rcUpdated);
        int w = rcUpdated.width();
        int h = rcUpdated.height();
        int indexOfHalf = 0;
        int idx = 0;
        for (int i = 0; i < h; i += 2) {
            for (int j = 0; j < w; j += 2) {
                long red = this.pixels[i * w + j];
                long green = this.pixels[i * w + j + 1];
                if (indexOfHalf >= pixels.length / 4) {
                    logger.debug("i=" + i + "j=" + j + " indexOfHalf=" + indexOfHalf);
                    break;
                }
                this.halfPixels[indexOfHalf++] = (int) green;

            }
        }
    }

    /**
     * Moves the rectangle's top-left into monitor coordinates and gives it the monitor's full
     * size, whatever the size of the input. Example: input (1920, 100, 2000, 200) on a monitor at
     * (1920, 0) sized 1280x1024 gives (0, 100, 1280, 1124).
     */
    private Rect getRelativeRect(Rect rcUpdated) {
        Rect rcMonitor = this.monitor.rcMonitor;
        Rect rcRelative = new Rect(rcUpdated);
        rcRelative.left = rcRelative.left - rcMonitor.left;
        rcRelative.top = rcRelative.top - rcMonitor.top;
        rcRelative.right = rcRelative.left + rcMonitor.width();
        rcRelative.bottom = rcRelative.top + rcMonitor.height();
        return rcRelative;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        logger.error("onSizeChanged w=" + w + " h=" + h + " oldW=" + oldw + " oldh=" + oldh);

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        logger.error("onLayout left=" + left + " right=" + right + " top=" + top + " bottom=" + bottom);


        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Returns -1 once release has cleared the monitor.
     */
    public int getMonitorId() {
        if (monitor != null) {
            return monitor.id;
        }
        return -1;
    }

    /**
     * After release, an empty rectangle is returned instead of null.
     */
    public Rect getMonitorRect() {
        if (monitor != null) {
            return monitor.rcMonitor;
        }

        return new Rect(0, 0, 0, 0);
    }

    @SuppressLint("NewApi")
    public Matrix getImageMatrix() {
        return getMatrix();
    }
}
