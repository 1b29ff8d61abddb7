/*
 * A zoomable gesture container that hosts one MonitorLayout child showing remotely shared
 * monitors, driven by the screen-share and size callbacks it implements. The first shared monitor
 * with a nonzero size creates the child, sized by a scale that fits the monitor into the available
 * area. Later frames and cursor updates are passed on to that child. The inherited viewScale is
 * the shared state: onMonitorShared, onMeasure and onViewsSizeChanged set it by fitting, onLayout
 * centers the child at that scale, and a double tap toggles it between minScale and maxScale.
 * After releaseViews2 the child and the manager reference are gone, and stopSharing does nothing.
 */
package com.belrazo.binder.livemeet;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.belrazo.binder.board.BinderStore2;
import com.belrazo.binder.capture.CaptureTypes;
import com.belrazo.binder.capture.ShareSessionManager;
import com.belrazo.binder.page.GestureFrameLayout;
import com.belrazo.binder.util.Logger;

public class ScreenShareContainerView extends GestureFrameLayout
        implements ShareSessionManager.ScreenShareListener, MonitorLayout.SizeListener {
    private static final String TAG = ScreenShareContainerView.class.getSimpleName();

    private final int mode = 0;

    /**
     * The single hosted child. It is null until a monitor with a nonzero size is shared, and null
     * again after releaseViews2.
     */
    private MonitorLayout monitorsView;

    private ShareSessionManager shareManager;

    /**
     * The last available area from getValidParentRect, refreshed before each fit calculation. It
     * starts as an empty Rect, not null.
     */
    private Rect parentRect = new Rect();


    public ScreenShareContainerView(Context context) {
        super(context);
    }

    @Override
    protected void initGestures(Context context) {
        Logger.debug(TAG, "PageContainerView initViews()");

        super.initGestures(context);
        // With a ceiling of 1.0, the zoom-in branch of handleDoubleTap shows the monitor at native
        // pixel size (scale factor 1.0f, viewScale = maxScale).
        setMaxScale(1.0f);

        // Cached here because stopSharing depends on it. releaseViews2 clears it.
        shareManager = ShareSessionManager.getInstance();

        setBackgroundColor(Color.TRANSPARENT);

    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger.debug(TAG, "onAttachedToWindow");
    }


    /**
     * Does nothing after releaseViews2 has cleared the manager, or when no share is active.
     */
    public void stopSharing() {
        if (null == shareManager) {
            return;
        }
        if (shareManager.isSharing()) {
            shareManager.stopSharing();
        }
    }

    /**
     * Children are removed first, then the listener set in onMonitorShared is cleared. Because
     * monitorsView is nulled, a later onMonitorShared builds a new child.
     */
    public void releaseViews2() {
        Logger.debug(TAG, "PageContainerView releaseViews()");

        removeAllViews();

        if (monitorsView != null) {
            monitorsView.setEventListener(null);
            monitorsView.releaseChildViews();
        }
        monitorsView = null;
        shareManager = null;
    }


    /**
     * Returns the smaller of the width and height ratios, so the whole content fits in the parent.
     * Example: parent 1080x1920 and monitor 1920x1080 give byWidth 0.5625 and byHeight ≈1.78, so
     * the result is 0.5625. Callers reject zero-size content before calling, since that would
     * divide by zero.
     */
    private float fitScale(Rect parentRect, Rect monitorRect)
    {
        float scale = 1.0f;

        float scaleByWidth = (parentRect.width() * 1.0f) / monitorRect.width();
        float scaleByHeight = (parentRect.height() * 1.0f) / monitorRect.height();

        if (scaleByWidth > scaleByHeight) {
            scale = scaleByHeight;
        } else {
            scale = scaleByWidth;
        }

        return scale;
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        int parentWidth = getWidth();
        int parentHeight = getHeight();

        if (monitorsView != null) {
            // The current viewScale is pushed on every layout, so zoom changes reach the child.
            monitorsView.setScaleFactor(viewScale);

            Rect contentRect = monitorsView.getAllMonitorsRect();
            if (contentRect.width() <= 0 || contentRect.height() <= 0) {
                // With no measurable content, the child simply takes the container's bounds.
                monitorsView.layout(left, top, right, bottom);
            } else {

                // The float product is truncated toward zero when cast to int.
                int scaledWidth = (int) (1.0f * contentRect.width() * viewScale);
                int scaledHeight = (int) (1.0f * contentRect.height() * viewScale);

                // Centering uses the container's own width and height as the available size. For
                // example, a 1080x1920 container with a 1080x608 child gives tempTop=656.
                int tempLeft = (right - left - scaledWidth) / 2;
                int tempTop = (bottom - top - scaledHeight) / 2;

                monitorsView.layout(tempLeft, tempTop, tempLeft + scaledWidth, tempTop + scaledHeight);

            }

        }

        // Runs after the child is positioned, so it sees the new bounds.
        scrollToHotSpot();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size is the scaled content, but never smaller than the parent rect.
        // Example: content 1920x1080 at scale 1.0 in a 1080x1920 parent measures 1920x1920.
        parentRect = getValidParentRect();
        if (monitorsView != null) {

            Rect contentRect = monitorsView.getAllMonitorsRect();
            // A viewScale of zero or less means no scale is set yet. Only then are the fit scale
            // and the zoom floor applied, so a zoom the user picked survives later measures.
            if (contentRect.width() > 0 && contentRect.height() > 0 &&
                    viewScale <= 0.0f) {
                // scale fit
                viewScale = fitScale(parentRect, contentRect);
                setMinScale(viewScale);
            }

            monitorsView.setScaleFactor(viewScale);

            int servcieWidth = (int) (1.0f * contentRect.width() * viewScale);
            if (servcieWidth < parentRect.width()) {
                servcieWidth = parentRect.width();
            }
            int serviceHeight = (int) (1.0f * contentRect.height() * viewScale);
            if (serviceHeight < parentRect.height()) {
                serviceHeight = parentRect.height();
            }
            setMeasuredDimension(servcieWidth, serviceHeight);

            // The child is measured exactly to the container's own measured size.
            monitorsView.measure(View.MeasureSpec.makeMeasureSpec(servcieWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(serviceHeight, View.MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setBoardPageViewModel(BinderStore2 viewModel) {

    }

    @Override
    protected void handleDoubleTap(MotionEvent e) {
        Logger.error(TAG, "onDoubleTapped. double tap enabled? " + doubleTapEnabled);
        if (doubleTapEnabled && monitorsView != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) monitorsView.getLayoutParams();
            float oldScale = viewScale;

            // This branch is chosen when the child is zoomed above the floor. The child's scale is
            // set to the smaller of parentRect/getWidth and parentRect/getHeight, and its layout
            // params shrink to the parent rect.
            if (monitorsView.getScale() > minScale) { // zoom out
                parentRect = getValidParentRect();
                float scaleW = (float) parentRect.width() / getWidth();
                float scaleH = (float) parentRect.height() / getHeight();
                float scale = scaleW;
                if (scale > scaleH) {
                    scale = scaleH;
                }
                Logger.error(TAG, "onDoubleTapped scale=" + scale);
                layoutParams.width = parentRect.width();
                layoutParams.height = parentRect.height();
                // Let the image view scale automatically to fit the screen
                monitorsView.setScaleFactor(scale);

                viewScale = minScale;
            } else { // zoom in
                // let the image view allocate the according space for image view content to be drawn.
                Rect monitorRect = monitorsView.getAllMonitorsRect();
                // Layout params grow to the full monitors rect so that the unscaled content has
                // room.
                layoutParams.width = monitorRect.width();
                layoutParams.height = monitorRect.height();
                // Resume the image view to draw the image as the original.
                monitorsView.setScaleFactor(1.0f);

                viewScale = maxScale;
            }

            // The ratio of new to old scale, e.g. 0.5625 → 1.0 gives about 1.78. It is set before
            // the superclass handles the tap.
            scaleDeltaRatio = viewScale / oldScale;

            super.requestLayout();

            super.handleDoubleTap(e);
        }
    }


    @Override
    public void onMonitorShared(CaptureTypes.MonitorInfo monitor, int[] pixels) {
        Logger.warn(TAG, "OnMointorShared monitor="+monitor.toString());

        //Create View
        if (monitorsView == null) {

            // A zero-size monitor is rejected before fitScale, which would otherwise divide by
            // zero.
            if (monitor.rcMonitor.width() == 0 || monitor.rcMonitor.height() == 0) {
                Logger.error(TAG, "OnMointorShared monitor size is zero!!!");
                return;
            }

            parentRect = getValidParentRect();

            Rect monitorRect = monitor.rcMonitor;
            viewScale = fitScale(parentRect, monitorRect);
            // minScale is only ever lowered here, so a fit scale below the current floor becomes
            // the new floor.
            if (viewScale < minScale) {
                setMinScale(viewScale);

            }

            int scaleViewWidth = (int) (1.0f * monitorRect.width() * viewScale);
            int scaleViewHeight = (int) (1.0f * monitorRect.height() * viewScale);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(scaleViewWidth, scaleViewHeight);

            monitorsView = new MonitorLayout(getContext());
            monitorsView.setScaleFactor(viewScale);
            monitorsView.setLayoutParams(layoutParams);
            monitorsView.setEventListener(this);
            addView(monitorsView);

        }

        // This runs on every call, including the first. Later calls keep the current viewScale
        // rather than refitting.
        if (monitorsView != null) {
            monitorsView.setScaleFactor(viewScale);
            monitorsView.shareMonitor(monitor, pixels);
        }
    }

    @Override
    public void onMonitorUnshared(CaptureTypes.MonitorInfo monitor) {
        Logger.warn(TAG, "OnMonitorUnshared monitor="+monitor.toString());
        if (monitorsView != null) {
            // The layout params are pinned to the child's current on-screen size before the
            // monitor is removed.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(monitorsView.getWidth(), monitorsView.getHeight());
            monitorsView.setLayoutParams(layoutParams);

            monitorsView.unshareMonitor(monitor);
        }
    }

    @Override
    public void onMonitorUpdated(CaptureTypes.MonitorInfo monitor, Rect updatedRect, int[] pixels) {

        if (monitorsView != null) {

            monitorsView.updateMonitor(monitor, updatedRect, pixels);
        }
    }


    @Override
    public void onMouseUpdate(CaptureTypes.FrameInfo mouseInfo) {

        // Null mouse info is only logged. No cursor update is sent to the child.
        if(mouseInfo!=null)
        {
            Logger.warn(TAG, "OnMouseUpdate mouseInfo="+mouseInfo.toString());

            if (monitorsView != null) {
                monitorsView.updateCursor(mouseInfo);
            }
        }
        else
        {
            Logger.warn(TAG, "OnMouseUpdate remove mouse");
        }

    }

    @Override
    public void onShareReset() {

    }

    @Override
    public void onDisconnected() {

        Logger.warn(TAG, "OnDisconnected");
    }

    @Override
    public void onConnected() {

        Logger.warn(TAG, "OnConnected");
    }


    @Override
    public void onViewsSizeChanged(CaptureTypes.LongSize newSize) {

        if (parentRect == null) {
            return;
        }

        parentRect = getValidParentRect();

        Rect contentRect = monitorsView.getAllMonitorsRect();
        // The content is refitted after a size change. Unlike onMeasure, this replaces any user
        // zoom and leaves minScale unchanged.
        if (contentRect.width() > 0 && contentRect.height() > 0) {

            viewScale = fitScale(parentRect, contentRect);
            monitorsView.setScaleFactor(viewScale);

        }

    }


}
