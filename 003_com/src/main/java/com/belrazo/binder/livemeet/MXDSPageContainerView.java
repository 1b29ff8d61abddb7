/*
 * Shows a shared screen inside a zoomable page container. As a ScreenShareListener, it creates one
 * LiveMeetMonitorView when the first non-empty monitor arrives, using a fit scale, and forwards
 * later monitor, frame and mouse updates to it. The field currentScale is shared by
 * onMonitorShared, onMeasure, onLayout, onDoubleTapped and onShareLayoutChanged. onMeasure sizes
 * both views from that scale, and onLayout centers the monitor view. releaseViews2 drops the
 * monitor view and the manager, so a later share starts from scratch.
 */
package com.belrazo.binder.livemeet;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.belrazo.binder.model.BoardPageViewModel;
import com.belrazo.binder.pagecontent.MXPageContainerView;
import com.belrazo.binder.screenshare.ScreenShareManager;
import com.belrazo.binder.screenshare.data.MonitorInfo;
import com.belrazo.binder.screenshare.data.MouseInfo;
import com.belrazo.binder.screenshare.data.ShareLayoutEvent;
import com.belrazo.binder.util.LogUtils;

public class MXDSPageContainerView extends MXPageContainerView implements ScreenShareManager.ScreenShareListener,
        LiveMeetMonitorView.MonitorEventListener {
    private static final String TAG = MXDSPageContainerView.class.getSimpleName();

    private final int initialMode = 0;

    private LiveMeetMonitorView monitorView;
    private ScreenShareManager screenShareManager;

    /**
     * Cached parent area, refreshed from getValidParentRect before each measure, double tap, first
     * share and share layout change.
     */
    private Rect validParentRect = new Rect();

    public MXDSPageContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

    public MXDSPageContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MXDSPageContainerView(Context context) {
        super(context);
    }

    @Override
    protected void initViews(Context context) {
        LogUtils.d(TAG, "PageContainerView initViews()");
        super.initViews(context);
        // Caps zoom at 1.0, the scale at which a double tap shows the monitors at their own pixel
        // size.
        setMaxScale(1.0f);
        screenShareManager = ScreenShareManager.getInstance();

        // A value of 0 is a fully transparent color, so the container paints no background of its
        // own.
        setBackgroundColor(0);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        LogUtils.d(TAG, "onAttachedToWindow");

    }

    /**
     * Does nothing after releaseViews2, because that call nulls the manager. A refresh is
     * requested only while a share is active.
     */
    public void checkShareState() {
        if (screenShareManager == null) {
            return;
        }
        if (screenShareManager.isActive()) {
            screenShareManager.refresh();
        }
    }


    /**
     * Free up resources used.
     */
    public void releaseViews2() {
        LogUtils.d(TAG, "PageContainerView releaseViews()");
        removeAllViews();

        // The listener is cleared before release so the released view cannot call back into this
        // container.
        if (monitorView != null) {
            monitorView.setEventListener(null);
            monitorView.release();
        }
        monitorView = null;
        screenShareManager = null;
    }

    /**
     * Returns the smaller ratio so the content fits both ways; for example, a 1000x600 parent and
     * 2000x1000 content give 0.5 and 0.6, so the result is 0.5. Callers first check that the
     * content size is positive, because a zero size would make the division infinite.
     */
    private float computeFitScale(Rect parentRect, Rect contentRect) {
        float xScale = parentRect.width() * 1.0f / contentRect.width();
        float yScale = parentRect.height() * 1.0f / contentRect.height();

        return xScale > yScale ? yScale : xScale;
    }

    /**
     * Centers the monitor view at currentScale inside this view's bounds. If the monitors' rect
     * has no width, the view is given the whole bounds instead. afterLayout runs even when there
     * is no monitor view.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getWidth();
        int height = getHeight();
        if (monitorView != null) {
            monitorView.setScaleFactor(currentScale);
            Rect monitorRect = monitorView.getAllMonitorsRect();
            if (monitorRect.width() > 0 && monitorRect.width() > 0) {
                int moWidth = (int) (monitorRect.width() * currentScale);
                int moHeight = (int) (monitorRect.height() * currentScale);
                // Example: a width of 1000 and moWidth 960 give moLeft 20.
                int moLeft = (right - left - moWidth) / 2;
                int moTop = (bottom - top - moHeight) / 2;
                monitorView.layout(moLeft, moTop, moLeft + moWidth, moTop + moHeight);
            } else {
                monitorView.layout(left, top, right, bottom);
            }
        }
        afterLayout();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        validParentRect = getValidParentRect();
        if (monitorView != null) {
            Rect monitorRect = monitorView.getAllMonitorsRect();

            // The fit scale is worked out only while currentScale is not positive. It also becomes
            // the minimum scale, so the user cannot zoom out past the fit.
            if (monitorRect.width() > 0 && monitorRect.height() > 0 && currentScale <= 0.0f) {
                currentScale = computeFitScale(validParentRect, monitorRect);
                setMinScale(currentScale);
            }
            monitorView.setScaleFactor(currentScale);
            // The measured size never falls below the parent area. For example, 1920x1080 monitors
            // at scale 0.5 give 960x540, which a 1000x600 parent raises to 1000x600.
            int dstWidth = (int) (monitorRect.width() * currentScale);
            if (dstWidth < validParentRect.width()) {
                dstWidth = validParentRect.width();
            }
            int dstHeight = (int) (monitorRect.height() * currentScale);

            if (dstHeight < validParentRect.height()) {
                dstHeight = validParentRect.height();
            }
            setMeasuredDimension(dstWidth, dstHeight);
            monitorView.measure(MeasureSpec.makeMeasureSpec(dstWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(dstHeight, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setBoardPageViewModel(BoardPageViewModel pageModel) {
        ;
    }

    /**
     * Toggles between the fit view and the native-size view. If the monitor view is scaled above
     * minScale, it shrinks to the parent area, using the smaller of the parent-to-view ratios (a
     * 2000x1000 view in a 1000x600 area gives 0.5). Otherwise it grows to the monitors' own size
     * at factor 1. zoomRatio records the new scale divided by the old one before the parent
     * handles the tap.
     */
    @Override
    protected void onDoubleTapped(MotionEvent e) {
        LogUtils.i(TAG, "onDoubleTapped. double tap enabled? " + doubleTapEnabled);
        if (doubleTapEnabled && monitorView != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) monitorView.getLayoutParams();
            float oldScale = this.currentScale;
            if (monitorView.getScale() > minScale) {
                validParentRect = getValidParentRect();

                float xScale = (float) validParentRect.width() / (float) getWidth();
                float yScale = (float) validParentRect.height() / (float) getHeight();

                float scale = xScale > yScale ? yScale : xScale;
                LogUtils.i(TAG, "onDoubleTapped scale=" + scale);

                params.width = validParentRect.width();
                params.height = validParentRect.height();
                monitorView.setScaleFactor(scale);
                this.currentScale = minScale;

            } else {
                Rect monitor = monitorView.getAllMonitorsRect();
                params.width = monitor.width();
                params.height = monitor.height();
                monitorView.setScaleFactor(1.0f);
                this.currentScale = maxScale;
            }
            zoomRatio = this.currentScale / oldScale;
            super.requestLayout();
            super.onDoubleTapped(e);
        }
    }

    /**
     * A zero-size monitor is ignored only while no monitor view exists. Later monitors are added
     * to the existing view at the current scale. The minimum scale is lowered when the new fit
     * scale is smaller than it.
     */
    @Override
    public void onMonitorShared(MonitorInfo monitorInfo, int[] crop) {
        LogUtils.e(TAG, "OnMointorShared monitor=" + monitorInfo.toString());
        if (monitorView == null) {
            if (monitorInfo.bounds.width() == 0 || monitorInfo.bounds.height() == 0) {
                LogUtils.i(TAG, "OnMointorShared monitor size is zero!!!");
                return;
            }
            validParentRect = getValidParentRect();

            FrameLayout.LayoutParams params = null;

            Rect rect = monitorInfo.bounds;
            currentScale = computeFitScale(validParentRect, rect);
            if (currentScale < minScale) {
                setMinScale(currentScale);
            }
            int tmpw = (int) (rect.width() * currentScale);
            int tmph = (int) (rect.height() * currentScale);
            params = new FrameLayout.LayoutParams(tmpw, tmph);

            monitorView = new LiveMeetMonitorView(getContext());
            monitorView.setScaleFactor(currentScale);
            monitorView.setLayoutParams(params);
            monitorView.setEventListener(this);
            addView(monitorView);
        }
        if (monitorView != null) {
            monitorView.setScaleFactor(currentScale);
            monitorView.addMonitor(monitorInfo, crop);
        }
    }

    @Override
    public void onMonitorUnshared(MonitorInfo monitorInfo) {
        LogUtils.e(TAG, "OnMonitorUnshared monitor=" + monitorInfo.toString());
        if (monitorView != null) {
            // Pins the layout size to the view's present size before the monitor is removed, so
            // removing it does not resize the view.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(monitorView.getWidth(), monitorView.getHeight());
            monitorView.setLayoutParams(params);
            monitorView.removeMonitor(monitorInfo);
        }
    }

    @Override
    public void onMonitorShareFrameChanged(MonitorInfo monitorInfo, Rect rect, int[] crop) {
        if (monitorView != null) {
            monitorView.updateMonitorFrame(monitorInfo, rect, crop);
        }
    }

    @Override
    public void onMouseUpdate(MouseInfo mouseInfo) {
        // A null MouseInfo is only logged; the monitor view keeps its last mouse state.
        if (mouseInfo != null) {
            LogUtils.e(TAG, "OnMouseUpdate mouseInfo=" + mouseInfo.toString());
            if (monitorView != null) {
                monitorView.updateMouse(mouseInfo);
            }
        } else {
            LogUtils.e(TAG, "OnMouseUpdate remove mouse");
        }

    }

    @Override
    public void onDisconnected() {
        LogUtils.e(TAG, "OnDisconnected");
    }

    @Override
    public void onConnected() {
        LogUtils.e(TAG, "OnConnected");
    }

    @Override
    public void onShareEnded() {
        ;
    }

    /**
     * Recomputes the fit scale from all monitors after a layout change. Unlike onMeasure, it
     * leaves minScale as it is.
     */
    @Override
    public void onShareLayoutChanged(ShareLayoutEvent event) {
        if (validParentRect == null || monitorView == null) {
            return;
        }
        validParentRect = getValidParentRect();
        Rect monitorRect = monitorView.getAllMonitorsRect();
        if (monitorRect.width() > 0 && monitorRect.height() > 0) {
            currentScale = computeFitScale(validParentRect, monitorRect);
            monitorView.setScaleFactor(currentScale);
        }
    }
}
