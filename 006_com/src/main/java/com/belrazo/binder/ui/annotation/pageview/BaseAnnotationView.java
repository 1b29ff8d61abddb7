package com.belrazo.binder.ui.annotation.pageview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.belrazo.binder.ui.annotation.pageview.comment.BackgroundLayer;
import com.belrazo.binder.ui.annotation.pageview.comment.Layer;
import com.belrazo.binder.ui.annotation.pageview.zoom.RotationDetector;

import java.util.ArrayList;
import java.util.List;

/**
 * the base view for mobile offline annotations
 */
public abstract class BaseAnnotationView extends FrameLayout implements
        ScaleGestureDetector.OnScaleGestureListener, RotationDetector.Listener {

    /**
     * Passes taps and scrolls to the layers in list order. The first layer that returns true
     * consumes the event.
     */
    final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private BaseAnnotationView view = BaseAnnotationView.this;

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            for (Layer layer : view.layers) {
                // While translation is locked, the background layer never sees a double tap.
                if (view.lockTranslate && layer instanceof BackgroundLayer) {
                    continue;
                }
                if (layer.onDoubleTap(e.getX(), e.getY())) {
                    if (layer instanceof BackgroundLayer) {
                        // When the background handles the double tap, its scale becomes the
                        // running zoom so the next pinch continues from it. A scale of zero or
                        // less is ignored.
                        final float scale = ((BackgroundLayer) layer).scale;
                        if (scale > 0) {
                            zoom = scale;
                        }
                    }
                    return true;
                }
            }
            // Reports the gesture as handled even when no layer took it.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            for (Layer layer : view.layers) {
                // 这里最后取反
                if (layer.onScroll(-distanceX, -distanceY)) {
                    return true;
                }
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            for (Layer layer : view.layers) {
                if (layer.onLongPress(e.getX(), e.getY())) {
                    return true;
                }
            }
            return true;
        }
    }

    private ScaleGestureDetector scaleDetector;

    private RotationDetector rotationDetector;

    private GestureDetector gestureDetector;

    // 是否锁定移动
    protected boolean lockTranslate = false;

    /**
     * Order matters: earlier layers get every gesture first and can consume it.
     */
    protected List<Layer> layers = new ArrayList<>();

    private boolean scaleEnabled = true;

    private boolean rotateEnabled = true;

    public final boolean getLockTranslate() {

        return lockTranslate;
    }

    /**
     * Accumulated pinch zoom, starting at 1. It is resynced from the background layer's scale
     * whenever that layer handles a scale or a double tap.
     */
    private float zoom = 1;

    /**
     * Constructor of <code>BaseAnnotationView</code>.
     *
     * @param context The <code>Context</code> the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public BaseAnnotationView(Context context) {
        super(context);
        reset();
    }

    /**
     * Constructor of <code>BaseAnnotationView</code>.
     *
     * @param context The <code>Context</code> the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public BaseAnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        reset();
    }

    /**
     * Constructor of <code>BaseAnnotationView</code>.
     *
     * @param context  The <code>Context</code> the view is running in, through which it can
     *                 access the current theme, resources, etc.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle An attribute in the current theme that contains a
     *                 reference to a style resource that supplies default values for
     *                 the view. Can be 0 to not look for defaults.
     */
    public BaseAnnotationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        reset();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BaseAnnotationView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        reset();
    }

    /**
     * Called from every constructor, so no detector is null when touches arrive.
     */
    private void reset() {
        scaleDetector = new ScaleGestureDetector(getContext(), this);
        rotationDetector = new RotationDetector(this);
        gestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    /**
     * Feeds the event to the scale and rotation detectors.
     * Subclasses overriding this should call super.dispatchTouch first.
     */
    public boolean dispatchTouch(MotionEvent event) {
        // Both detectors see every event, so one two-finger move can zoom and rotate at once.
        if (scaleEnabled) {
            scaleDetector.onTouchEvent(event);
        }
        if (rotateEnabled) {
            rotationDetector.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Taps and scrolls are suppressed while a pinch is in progress, so the fingers of a pinch are
     * not also read as a scroll.
     */
    protected final void handleGestureTouch(MotionEvent event) {
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The factor is relative to the previous scale event, so zoom compounds: two events of 1.1
        // give 1.21.
        zoom = zoom * detector.getScaleFactor();

        for (Layer layer : layers) {
            boolean result = layer.onScale(zoom, detector.getFocusX(), detector.getFocusY(), scaleDetector.getScaleFactor());
            if (result) {
                if (layer instanceof BackgroundLayer) {
                    final float scale = ((BackgroundLayer) layer).scale;
                    if (scale > 0) {
                        zoom = scale;
                    }
                }
                // The first consuming layer wins, and later layers get no scale event.
                return result;
            }
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Every layer is told about touch down and touch up, not only the layer that consumes the
        // scale.
        for (Layer layer : layers) {
            layer.onTouchDown();
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        for (Layer layer : layers) {
            layer.onTouchUp();
        }
    }

    @Override
    public final void onRotate(RotationDetector detector) {
        for (Layer layer : layers) {
            // Rotation is truncated to whole degrees, so a step of 0.7 degrees between moves is
            // passed as 0.
            if (layer.onRotate((int) detector.getRotation())) {
                return;
            }
        }
    }
}
