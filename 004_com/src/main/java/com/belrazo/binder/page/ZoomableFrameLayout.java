/*
 * Base frame layout that turns touches into zoom and tap handling for subclasses. Touch events go
 * to a pinch detector and, when no pinch is in progress, to a tap and scroll detector. A pinch
 * multiplies the view scale, clamps it between the minimum and maximum, records the pinch focus as
 * a hot spot and requests layout; a double tap stores a copy of its event. On the next layout the
 * pending hot spot is scaled and handed to the listener, while long presses and confirmed single
 * taps are posted as board events on the shared bus.
 */
package com.belrazo.binder.page;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.g.BoardEvent;
import com.belrazo.binder.util.Size;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.AppUtils;

public abstract class ZoomableFrameLayout extends FrameLayout {
    private final String tag = ZoomableFrameLayout.class.getSimpleName();
    protected ScaleGestureDetector scaleDetector = null;
    protected GestureDetector gestureDetector = null;
    protected boolean doubleTapZoomEnabled = true;
    protected boolean hotSpotEnabled = false;
    /**
     * Current zoom factor. It starts at 0, so isZoomed is false and scrollToHotSpot waits until a
     * pinch lifts it to at least minScale.
     */
    protected float viewScaleFactor;
    protected float maxScale = 2.0F;
    protected float minScale = 1.0F;
    /**
     * Multiplies the double-tap coordinates in scrollToHotSpot; 1.0 passes them through unchanged.
     */
    protected float scaleDeltaRatio = 1.0F;
    protected ZoomMode zoomMode = ZoomMode.ZOOM_IN;
    /**
     * Set by a pinch or a double tap, and cleared once scrollToHotSpot has acted on it.
     */
    protected boolean pendingHotSpotScroll = false;
    /**
     * Copy of the last double-tap event; null means the pinch hot spot is used instead.
     */
    protected MotionEvent doubleTapEvent;
    /**
     * Pinch focus in unscaled view coordinates, reset to (0, 0) at the start of each pinch.
     */
    private Point hotSpot = new Point();
    protected OnHotSpotListener listener;
    protected ScaleListener scaleListener;
    private boolean gestureEnabled = true;
    protected boolean constructorFlag = false;

    public ZoomableFrameLayout(Context context) {
        super(context);
        this.init(context);
        this.viewScaleFactor = 0F;
    }

    public ZoomableFrameLayout(Context context, boolean constructorFlag) {
        super(context);
        // Set before init, so an overriding init already sees the flag.
        this.constructorFlag = constructorFlag;
        this.init(context);
        this.viewScaleFactor = 0F;
    }

    public void onInitialized() {
    }

    public void setListener(OnHotSpotListener listener) {
        this.listener = listener;
    }

    public float getViewScaleFactor() {
        return this.viewScaleFactor;
    }

    public boolean isZoomed() {
        return this.viewScaleFactor > 1.0F;
    }

    protected boolean isGestureEnabled() {
        return this.gestureEnabled;
    }

    protected void setGestureEnabled(boolean enabled) {
        this.gestureEnabled = enabled;
    }

    /**
     * Runs from both constructors, before any subclass field initializers. The gesture detector
     * gets no handler, so it uses the calling thread's looper, and long-clickable is turned on
     * because onLongPress acts only when it is set.
     */
    protected void init(Context context) {
        this.scaleListener = new ZoomableFrameLayout.ScaleListener();
        this.scaleDetector = new ScaleGestureDetector(context, this.scaleListener);
        this.gestureDetector = new GestureDetector(context, new ZoomableFrameLayout.GestureListener(), null, true);
        this.setLayoutParams(new android.widget.FrameLayout.LayoutParams(-1, -1));
        this.setLongClickable(true);
    }

    protected void setMinScale(float scale) {
        this.minScale = scale;
    }

    protected void setMaxScale(float scale) {
        this.maxScale = scale;
    }

    /**
     * Walks up from this view to the first ancestor with a non-zero width and height and uses its
     * size, stopping when the chain leaves the view tree. Each side is then capped at the screen
     * size, and a zero side takes the screen's value: a 1200 x 800 ancestor on a 1080 x 1920
     * screen yields 1080 x 800, and no laid-out ancestor yields the full screen.
     */
    protected Rect getValidParentRect() {
        Rect rect = new Rect(0, 0, 0, 0);

        // Size of the nearest ancestor that has already been laid out
        View parent = this;
        while (parent.getParent() != null) {
            parent = (View) parent.getParent();
            int w = parent.getWidth();
            int h = parent.getHeight();
            if (w != 0 && h != 0) {
                rect.set(0, 0, w, h);
                break;
            }

            if (!(parent.getParent() instanceof View)) {
                break;
            }
        }

        // Never larger than the screen; fall back to the screen size when unknown
        Size windowSize = AppUtils.getScreenSize(ApplicationDelegate.getContext());
        int w = rect.width();
        int h = rect.height();
        if ((float)w > windowSize.width || w == 0) {
            w = (int)windowSize.width;
        }

        if ((float)h > windowSize.height || h == 0) {
            h = (int)windowSize.height;
        }

        rect.set(0, 0, w, h);
        return rect;
    }

    /**
     * Children are placed first and the pending hot spot is reported afterwards, so the listener
     * sees the layout that matches the new scale.
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.scrollToHotSpot();
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Logger.debug(this.tag, "onSizeChanged width=" + this.getWidth() + " height=" + this.getHeight());
        Logger.debug(this.tag, "onSizeChanged w:h=(" + w + ":" + h + ") oldwh=(" + oldw + ":" + oldh + ")");
    }

    /**
     * Does nothing unless a pinch or double tap left a pending request, and keeps the request
     * pending while the scale is below 1. A double tap reports its tap point times
     * scaleDeltaRatio, so (200, 150) at ratio 1.0 stays (200, 150). A pinch reports the hot spot
     * times the view scale, so (300, 400) at 1.5 becomes (450, 600). With no listener, the request
     * is still cleared.
     */
    protected void scrollToHotSpot() {
        Logger.debug(this.tag, "onScrollToHotSpot mHotSpot=" + this.hotSpot + " mScaleDeltaRatio=" + this.scaleDeltaRatio);
        if (this.pendingHotSpotScroll) {
            if (this.viewScaleFactor < 1.0F) {
                return;
            }

            this.pendingHotSpotScroll = false;
            if (this.listener != null) {
                Point targetSpot;
                if (this.doubleTapEvent != null) {
                    Logger.debug(this.tag, "e.x =" + this.doubleTapEvent.getX() + " e.y=" + this.doubleTapEvent.getY() + " deltaScale=" + this.scaleDeltaRatio + " mViewScale=" + this.viewScaleFactor);
                    this.hotSpot.x = (int)(this.doubleTapEvent.getX() * this.scaleDeltaRatio);
                    this.hotSpot.y = (int)(this.doubleTapEvent.getY() * this.scaleDeltaRatio);
                    targetSpot = this.hotSpot;
                    this.listener.onHotSpot(targetSpot);
                } else {
                    targetSpot = new Point((int)((float)this.hotSpot.x * this.viewScaleFactor), (int)((float)this.hotSpot.y * this.viewScaleFactor));
                    Logger.debug(this.tag, "onScrollToHotSpot targetSpot=" + targetSpot);
                    this.listener.onHotSpot(targetSpot);
                }
            }
        }

    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        Logger.debug(this.tag, "onFinishInflate width=" + this.getWidth() + " height=" + this.getHeight());
    }

    /**
     * The pinch detector sees every event, but the gesture detector is fed only while no pinch is
     * in progress, so taps and long presses are not tracked mid-pinch. A consumed gesture returns
     * true; otherwise the pinch detector's result is returned.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean bRet = false;
        if (this.scaleDetector == null) {
            return bRet;
        } else {
            if (this.scaleDetector != null) {
                bRet = this.scaleDetector.onTouchEvent(event);
            }

            if (!this.scaleDetector.isInProgress() && this.gestureDetector.onTouchEvent(event)) {
                return true;
            } else {
                Logger.debug(this.tag, "onTouchEvent, bRet =" + bRet);
                return bRet;
            }
        }
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Only marks the scroll as pending and keeps a copy, since the framework may reuse the
     * original event. The listener is called at the next layout, which this method does not
     * request.
     */
    protected void handleDoubleTap(MotionEvent e) {
        Logger.debug(this.tag, "onDoubleTap. double tap enabled? " + this.doubleTapZoomEnabled);
        if (this.doubleTapZoomEnabled) {
            this.pendingHotSpotScroll = true;
            this.doubleTapEvent = MotionEvent.obtain(e);
        }

    }

    /**
     * Scales the current factor by the detector's step and clamps it. For example, 1.8 times 1.3
     * gives 2.34, which is cut to maxScale 2.0, and from the initial 0 any step gives 0, which is
     * raised to minScale 1.0. The hot spot is taken from the first focus after onScaleBegin reset
     * it, and later steps keep it.
     */
    protected boolean handleScale(ScaleGestureDetector detector) {
        Logger.debug(this.tag, "onScaled. mViewScale=" + this.viewScaleFactor);
        float ratio = this.viewScaleFactor * detector.getScaleFactor();
        Logger.debug(this.tag, "onScaled. curspan=" + detector.getCurrentSpan() + " lastSpan=" + detector.getPreviousSpan() + " scaleFactor=" + detector.getScaleFactor() + " x=" + detector.getFocusX() + " y=" + detector.getFocusY());
        if (!detector.isInProgress()) {
            return true;
        } else {
            this.viewScaleFactor = Math.min(this.maxScale, Math.max(ratio, this.minScale));
            if (this.hotSpot.equals(0, 0)) {
                this.hotSpot.x = (int)detector.getFocusX();
                this.hotSpot.y = (int)detector.getFocusY();
            }

            this.pendingHotSpotScroll = true;
            // Clearing the stored double tap makes scrollToHotSpot use the pinch hot spot.
            this.doubleTapEvent = null;
            this.requestLayout();
            return true;
        }
    }

    /**
     * Posted with this view as primary; the single-tap handler posts the same event code without a
     * primary.
     */
    protected void handleLongPress(MotionEvent e) {
        Logger.debug(this.tag, "onLongPress. ");
        BoardEvent event = new BoardEvent(111);
        event.primary = this;
        EventBusHolder.getBus().post(event);
    }

    protected void handleSingleTap(MotionEvent e) {
        Logger.debug(this.tag, "onSingleTapConfirmed. ");
        BoardEvent event = new BoardEvent(111);
        EventBusHolder.getBus().post(event);
    }

    private static enum ZoomMode {
        ZOOM_IN,
        ZOOM_OUT;
    }

    /**
     * Receives the target point from scrollToHotSpot during layout.
     */
    public interface OnHotSpotListener {
        void onHotSpot(Point point);
    }

    /**
     * Forwards each pinch step to handleScale, but only while gestures are enabled.
     */
    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        public boolean onScale(ScaleGestureDetector detector) {
            return !ZoomableFrameLayout.this.isGestureEnabled() ? false : ZoomableFrameLayout.this.handleScale(detector);
        }

        /**
         * Returning false while gestures are disabled makes the detector ignore the rest of that
         * pinch. Otherwise the hot spot is cleared so that the first onScale captures the new
         * focus.
         */
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            Logger.debug(ZoomableFrameLayout.this.tag, "onScaled detector begin X=" + detector.getFocusX() + " y=" + detector.getFocusY());
            if (!ZoomableFrameLayout.this.isGestureEnabled()) {
                return false;
            } else {
                ZoomableFrameLayout.this.hotSpot.set(0, 0);
                return true;
            }
        }

        public void onScaleEnd(ScaleGestureDetector detector) {
            if (!ZoomableFrameLayout.this.isGestureEnabled()) {
                return;
            }

            super.onScaleEnd(detector);
        }
    }

    /**
     * Double tap and scroll respect gestureEnabled. Confirmed single taps are handled regardless
     * of it, and long presses only need long-clickable.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        public boolean onDoubleTap(MotionEvent e) {
            Logger.debug(ZoomableFrameLayout.this.tag, "onDoubleTap. double tap enabled? " + ZoomableFrameLayout.this.doubleTapZoomEnabled);
            if (!ZoomableFrameLayout.this.isGestureEnabled()) {
                return false;
            } else {
                ZoomableFrameLayout.this.handleDoubleTap(e);
                // The base listener returns false here, so a double tap alone does not make
                // onTouchEvent return true.
                return super.onDoubleTap(e);
            }
        }

        public void onLongPress(MotionEvent e) {
            if (ZoomableFrameLayout.this.isLongClickable()) {
                ZoomableFrameLayout.this.handleLongPress(e);
            }

        }

        public boolean onSingleTapConfirmed(MotionEvent e) {
            ZoomableFrameLayout.this.handleSingleTap(e);
            return super.onSingleTapConfirmed(e);
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return !ZoomableFrameLayout.this.isGestureEnabled() ? false : super.onScroll(e1, e2, distanceX, distanceY);
        }

        public boolean onSingleTapUp(MotionEvent e) {
            Logger.debug(ZoomableFrameLayout.this.tag, "onSingleTapUp ");
            return super.onSingleTapUp(e);
        }
    }
}
