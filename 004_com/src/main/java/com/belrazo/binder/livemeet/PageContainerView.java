/*
 * Hosts a shared screen inside a zoomable frame whose maximum scale is 1.0. Frames, block updates,
 * cursor changes and removals arrive from the data-sharing engine through EngineSink. The first
 * non-empty frame creates a single MonitorsView, and later updates are forwarded to it.
 * viewScaleFactor is fitted so the combined monitor rectangle fits the valid parent area, and that
 * fit also serves as the minimum zoom. onMeasure and onLayout size and place the monitor view at
 * that scale, and a double tap switches between the fitted and full scale.
 */
package com.belrazo.binder.livemeet;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.belrazo.binder.board.BasePageHolder;
import com.belrazo.binder.datasharing.DSEngineController;
import com.belrazo.binder.datasharing.model.MonitorInfo;
import com.belrazo.binder.datasharing.model.MouseInfo;
import com.belrazo.binder.datasharing.model.ViewsSizeInfo;
import com.belrazo.binder.page.ZoomableFrameLayout;
import com.belrazo.binder.util.Logger;

public class PageContainerView extends ZoomableFrameLayout
        implements DSEngineController.EngineSink, MonitorsView.AllViewsSizeListener {
    private final static String TAG = PageContainerView.class.getSimpleName();
    private final int ZERO_PADDING = 0;

    /**
     * This is the engine singleton, and releaseViews2 sets it to null, after which refreshSharing
     * does nothing.
     */
    private DSEngineController sharingManager;

    private MonitorsView monitorView;

    /**
     * Starts non-null, so the null check in onAllViewsSizeChanged only passes once something has
     * assigned null.
     */
    private Rect parentRect = new Rect();

    public PageContainerView(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        Logger.info(TAG, "PageContainerView initViews()");
        super.init(context);
        setMaxScale(1.0f);
        sharingManager = DSEngineController.getInstance();
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger.info(TAG, "onAttachedToWindow");
    }

    public void refreshSharing() {
        // Does nothing after release or before the engine is initialized.
        if (sharingManager == null) {
            return;
        }

        if (sharingManager.isInitialized()) {
            sharingManager.refreshAttendees();
        }
    }

    public void releaseViews2() {
        Logger.info(TAG, "PageContainerView releaseViews()");
        removeAllViews();

        // The listener is detached before the children are released, so size changes stop reaching
        // this container. A later onAttendeeFrame builds a new MonitorsView.
        if (monitorView != null) {
            monitorView.setEventListener(null);
            monitorView.releaseChildViews();
        }
        monitorView = null;
        sharingManager = null;
    }

    private float calcFitScale(Rect src, Rect dst) {
        // Returns the smaller of the width and height ratios, so dst scaled by it fits inside src.
        // For example, src 1000x800 and dst 2000x1000 give 0.5 and 0.8, so the result is 0.5,
        // which yields 1000x500. A zero-size dst would divide by zero, so callers check the size
        // first.
        float screenMonitorScaleX = src.width() * 1.f / dst.width();
        float screenMonitorScaleY = src.height() * 1.f / dst.height();
        float validScale = screenMonitorScaleX;
        if (screenMonitorScaleX > screenMonitorScaleY) {
            validScale = screenMonitorScaleY;
        }
        return validScale;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int parentViewWidth = getWidth();
        int parentViewHeight = getHeight();

        if (null != monitorView) {
            monitorView.setScaleFactor(viewScaleFactor);
            Rect rect = monitorView.getAllMonitorsRect();
            if (rect.width() > 0 && rect.width() > 0) {
                // The scaled view is offset by half of (r - size) and half of (b - size). For
                // example, r=1000, b=800 and a scaled size of 600x400 give (200, 200, 800, 600).
                // An empty monitor rect instead fills the given bounds.
                int viewWidth = (int) (rect.width() * viewScaleFactor);
                int viewHeight = (int) (rect.height() * viewScaleFactor);
                int left = (r - viewWidth) / 2;
                int top = (b - viewHeight) / 2;
                int right = left + viewWidth;
                int bottom = top + viewHeight;
                monitorView.layout(left, top, right, bottom);
            } else {
                monitorView.layout(l, t, r, b);
            }
        }

        // Runs after every layout, whether or not a monitor view exists.
        scrollToHotSpot();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        parentRect = getValidParentRect();
        int newWidth = 0;
        int newHeight = 0;
        if (null != monitorView) {
            Rect rect = monitorView.getAllMonitorsRect();
            // The fit scale is computed only while viewScaleFactor is not positive, and it becomes
            // the minimum zoom. Later measures keep the current zoom.
            if (rect.width() > 0 && rect.height() > 0 && viewScaleFactor <= 0) {
                viewScaleFactor = calcFitScale(parentRect, rect);
                setMinScale(viewScaleFactor);
            }
            monitorView.setScaleFactor(viewScaleFactor);
            newWidth = (int) (rect.width() * viewScaleFactor);
            // Each side is the scaled monitor size but never less than the parent area. For
            // example, a 500x500 rect at scale 1 in a 1000x800 parent measures 1000x800, and the
            // monitor view is measured exactly to that size.
            newWidth = (newWidth < parentRect.width()) ? parentRect.width() : newWidth;
            newHeight = (int) (rect.height() * viewScaleFactor);
            newHeight = (newHeight < parentRect.height()) ? parentRect.height() : newHeight;

            setMeasuredDimension(newWidth, newHeight);

            int allWidth = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
            int allHeight = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
            monitorView.measure(allWidth, allHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setBoardPageViewModel(BasePageHolder pageHolder) {

    }

    @Override
    protected void handleDoubleTap(MotionEvent ev) {

        Logger.debug(TAG, "onDoubleTapped. double tap enabled? " + doubleTapZoomEnabled);

        if (doubleTapZoomEnabled && monitorView != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) monitorView.getLayoutParams();
            float prevScale = viewScaleFactor;
            // Above minScale the view shrinks to the parent area and viewScaleFactor drops to
            // minScale; otherwise it returns to full monitor size at scale 1.0 and viewScaleFactor
            // becomes maxScale.
            if (monitorView.getScale() > minScale) {
                parentRect = getValidParentRect();
                float screenVirtualMonitorScaleX = parentRect.width() * 1.f / getWidth();
                float screenVirtualMonitorScaleY = parentRect.height() * 1.f / getHeight();
                float validScale = screenVirtualMonitorScaleX;
                if (screenVirtualMonitorScaleX > screenVirtualMonitorScaleY) {
                    validScale = screenVirtualMonitorScaleY;
                }
                Logger.debug(TAG, "onDoubleTapped scale=" + validScale);
                lp.width = parentRect.width();
                lp.height = parentRect.height();
                monitorView.setScaleFactor(validScale);
                viewScaleFactor = minScale;
            } else {
                Rect rect = monitorView.getAllMonitorsRect();
                lp.width = rect.width();
                lp.height = rect.height();
                monitorView.setScaleFactor(1.0f);
                viewScaleFactor = maxScale;
            }
            // Records new scale over old before the base handler runs. For example, going from 0.5
            // to 1.0 gives 2.0.
            scaleDeltaRatio = viewScaleFactor / prevScale;
            super.requestLayout();
            super.handleDoubleTap(ev);
        }
    }

    @Override
    public void onAttendeeFrame(MonitorInfo monitor, int[] pixels) {
        int viewWidth = 0;
        int viewHeight = 0;

        FrameLayout.LayoutParams lp = null;

        Logger.error(TAG, "OnMointorShared monitor=" + monitor.toString());
        // If the view does not exist, create and set it now.
        if (null == monitorView) {
            if (monitor.bounds.width() == 0 || monitor.bounds.height() == 0) {
                Logger.debug(TAG, "OnMointorShared monitor size is zero!!!");
                return;
            }

            parentRect = getValidParentRect();
            Rect realMonitorsRect = monitor.bounds;
            // A fit smaller than the current minimum lowers minScale, so the fitted view stays
            // reachable by zooming.
            viewScaleFactor = calcFitScale(parentRect, realMonitorsRect);
            if (viewScaleFactor < minScale) {
                setMinScale(viewScaleFactor);
            }
            viewWidth = (int) (realMonitorsRect.width() * viewScaleFactor);
            viewHeight = (int) (realMonitorsRect.height() * viewScaleFactor);
            lp = new FrameLayout.LayoutParams(viewWidth, viewHeight);
            monitorView = new MonitorsView(getContext());
            monitorView.setScaleFactor(this.viewScaleFactor);
            monitorView.setLayoutParams(lp);
            monitorView.setEventListener(this);
            addView(monitorView);
        }

        if (null != monitorView) {
            // Every frame re-applies the current scale before the pixels are handed over.
            monitorView.setScaleFactor(viewScaleFactor);
            monitorView.shareMonitor(monitor, pixels);
        }
    }

    @Override
    public void onAttendeeRemoved(MonitorInfo monitor) {
        Logger.error(TAG, "OnMonitorUnshared monitor=" + monitor.toString());
        FrameLayout.LayoutParams lp = null;

        if (null != monitorView) {
            // Pins the layout params to the view's current pixel size before the monitor is
            // unshared.
            lp = new FrameLayout.LayoutParams(monitorView.getWidth(), monitorView.getHeight());
            monitorView.setLayoutParams(lp);

            monitorView.unshareMonitor(monitor);
        }
    }

    @Override
    public void onAttendeeBlock(MonitorInfo monitor, Rect rect, int[] pixels) {
        // Block updates that arrive before the first frame are dropped.
        if (null != monitorView) {
            monitorView.updateMonitor(monitor, rect, pixels);
        }
    }

    @Override
    public void onMouseInfo(MouseInfo mouseInfo) {
        // A null mouseInfo is only logged, and the cursor is left as it was.
        if (mouseInfo != null) {
            Logger.error(TAG, "OnMouseUpdate mouseInfo=" + mouseInfo.toString());
            if (null != monitorView) {
                monitorView.updateCursor(mouseInfo);
            }
        } else {
            Logger.error(TAG, "OnMouseUpdate remove mouse");
        }
    }

    @Override
    public void onShareStopped() {
        Logger.error(TAG, "OnDisconnected");
    }

    @Override
    public void onShareStarted() {
        Logger.error(TAG, "OnConnected");
    }

    @Override
    public void onSessionProxyAuthFailed() {

    }

    @Override
    public void onAllViewsSizeChanged(ViewsSizeInfo changed) {
        if (parentRect == null) {
            return;
        }
        // Refits the scale whenever the combined monitor rect is non-empty, whatever the current
        // zoom. An empty rect keeps the old scale, and minScale is not changed here.
        parentRect = getValidParentRect();
        Rect rect = monitorView.getAllMonitorsRect();
        if (rect.width() > 0 && rect.height() > 0) {
            viewScaleFactor = calcFitScale(parentRect, rect);
            monitorView.setScaleFactor(viewScaleFactor);
        }
    }
}
