/*
 * Hosts a screen-share attendee view inside a page container, creating it when the provider
 * reports the first shared monitor and passing later monitor updates, unshares and mouse moves to
 * it. Measuring fits the combined monitors rect into the container by the smaller of the width and
 * height ratios, stores that in the shared mScale, and sizes this view and its child to the scaled
 * content, never smaller than the container. onMonitorShared, onMeasure and onLayout all read or
 * write mScale. Touches go to the attendee view before default handling, and releaseResource drops
 * the view so the next share builds a new one.
 */
package com.belrazo.meetsdk.screenshare;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.belrazo.binder.dsjava.DSDefines;
import com.belrazo.binder.ui.page.PageContainer;
import com.belrazo.isdk.util.Log;
import com.belrazo.meetsdk.internal.MxSessionManager;
import com.belrazo.meetsdk.share.Size;

public class ScreenShareContainerView extends PageContainer implements MXDSAttendeeView.OnViewEventListener,
    MxScreenShareProvider.OnDataEventListener {
    private static final String logTag = ScreenShareContainerView.class.getSimpleName();

    /**
     * Null until a non-empty monitor is shared, and again after releaseResource; while null, every
     * provider callback does nothing.
     */
    private MXDSAttendeeView attendeeView;

    /**
     * Last measured bounds at origin 0,0, compared on each measure to detect a resize.
     */
    private Rect containerRect;
    /**
     * Cleared only by a measure that has an attendee view, so a resize seen before sharing starts
     * still forces a rescale later.
     */
    private boolean sizeChanged;

    public ScreenShareContainerView(Context context) {
        super(context);
        // Set background
        initTransparentBackground();
    }

    public ScreenShareContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set background
        initTransparentBackground();
    }

    public ScreenShareContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Set background
        initTransparentBackground();
    }

    @Override
    protected int getLayoutRes() {
        // No layout resource; the only child is added in code.
        return 0;
    }

    /**
     * Fits the desktop inside the container keeping its aspect: container 1080x1920 and desktop
     * 1920x1080 give ratios 0.5625 and about 1.78, so 0.5625 is returned and the desktop draws at
     * 1080x607.
     */
    private float computeScale(Rect containerRect, Rect desktopRect) {
        float ratio_width = containerRect.width() * 1.0f / desktopRect.width();
        float ratio_height = containerRect.height() * 1.0f / desktopRect.height();
        //return min ratio
        return ratio_width > ratio_height ? ratio_height : ratio_width;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The attendee view sees the event first, but the return value still comes from the
        // superclass.
        if (attendeeView != null) {
            attendeeView.handleTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Reapplies the current scale and gives the attendee view the full bounds passed in,
        // whatever the monitors rect holds.
        if (attendeeView != null) {
            attendeeView.setScaleFactor(mScale);
            Rect monitorRect = attendeeView.getAllMonitorsRect();
            if ((monitorRect.width() > 0) && (monitorRect.width() > 0)) {
                int sourceWidth = (int) (monitorRect.width() * mScale);
                int sourceHeight = (int) (monitorRect.height() * mScale);
                int startX = (right - sourceWidth) / 2;
                int startY = (bottom - sourceHeight) / 2;

                attendeeView.layout(left, top, right, bottom);
            } else {
                attendeeView.layout(left, top, right, bottom);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        Rect rect = new Rect(0, 0, width, height);

        // The first measure, or any change of width or height, counts as a resize.
        if (containerRect == null || containerRect.width() != width || containerRect.height() != height) {
            sizeChanged = true;
        }

        containerRect = rect;

        if (attendeeView != null) {
            Rect monitorRect = attendeeView.getAllMonitorsRect();
            if (sizeChanged) { //to adjust the scale-factor
                // With an empty monitors rect the old scale is kept, yet the flag is still
                // cleared.
                if (monitorRect.width() > 0 && monitorRect.height() > 0) {
                    mScale = computeScale(containerRect, monitorRect);
                }
                sizeChanged = false;
            } else if (monitorRect.width() > 0 && monitorRect.height() > 0
                    && mScale <= 0) {
                mScale = computeScale(containerRect, monitorRect);
            }

            attendeeView.setScaleFactor(mScale);

            // reset size
            int widthSpecSize = (int) (monitorRect.width() * mScale);
            if (widthSpecSize < containerRect.width()) {
                widthSpecSize = containerRect.width();
            }
            int heightSpecSize = (int) (monitorRect.height() * mScale);
            if (heightSpecSize < containerRect.height()) {
                heightSpecSize = containerRect.height();
            }

            setMeasuredDimension(widthSpecSize, heightSpecSize);

            // The child is measured EXACTLY at the same size so it fills this view.
            int widthMeasureSpec2 = MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.EXACTLY);
            int heightMeasureSpec2 = MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.EXACTLY);

            // measure children with new size
            attendeeView.measure(widthMeasureSpec2, heightMeasureSpec2);
        } else {
            // No attendee view yet, so default measuring applies.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Full display size in pixels from the display metrics.
     */
    public static Size getScreenSize(Context context) {
        Size size = new Size();
        size.width = context.getResources().getDisplayMetrics().widthPixels;
        size.height = context.getResources().getDisplayMetrics().heightPixels;
        return size;
    }

    public Size getScreenClientSize(Context context) {
        Size size = getScreenSize(context);

        // For an activity, the visible window frame replaces the display size, except when that
        // frame has zero height.
        if (context instanceof Activity) {
            Rect outRect = new Rect();
            ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
            if (outRect.height() != 0) {
                size.height = outRect.height();
                size.width = outRect.width();
            }
        }

        return size;
    }

    public void restoreScreenShareView() {
        // Does nothing without a session provider; the screen-share provider is cast to
        // MxScreenShareProvider.
        if (MxSessionManager.getInstance().getSessionProvider() != null) {
            ((MxScreenShareProvider) MxSessionManager.getInstance().getSessionProvider().getScreenShareProvider()).refreshSharingInfo();
        }
    }

    public void releaseResource() {
        // Children are removed first, then the attendee view's listener is detached and its own
        // children are released.
        super.removeAllViews();

        if (attendeeView != null) {
            attendeeView.setEventListener(null);
            attendeeView.releaseChildViews();
        }
        attendeeView = null;
    }

    @Override
    public void onMonitorShared(MxScreenShareProvider.Monitor monitor, int[] bitsData) {
        // Only the first share builds the view, and a zero-width or zero-height monitor is ignored
        // while no view exists.
        boolean bChanged = attendeeView == null;
        if (bChanged) {
            if (monitor.rcMonitor.width() == 0 || monitor.rcMonitor.height() == 0)
                return;
            attendeeView = new MXDSAttendeeView(getContext());
            attendeeView.setEventListener(this);
            addView(attendeeView);

            FrameLayout.LayoutParams layoutParams = null;
            // Once measured, the scale comes from this monitor's rect against the measured size
            // and the child is fixed at that size; otherwise it matches the parent and onMeasure
            // sets the scale.
            if (getMeasuredWidth() != 0 && getMeasuredHeight() != 0) {
                Rect destRect = monitor.rcMonitor;
                layoutParams = new FrameLayout.LayoutParams(getMeasuredWidth(), getMeasuredHeight());
                Rect srcRect = new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight());
                mScale = computeScale(srcRect, destRect);
                attendeeView.setScaleFactor(mScale);
                attendeeView.setLayoutParams(layoutParams);
            } else {
                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                attendeeView.setLayoutParams(layoutParams);
            }
        }


        // Every share, including later monitors, pushes the current scale before the pixel data.
        if (attendeeView != null) {
            attendeeView.setScaleFactor(mScale);
            attendeeView.shareMointor(monitor, bitsData);
        }
    }

    @Override
    public void onMonitorUpdated(MxScreenShareProvider.Monitor monitor, Rect updateRc, int[] updateData) {
        if (attendeeView != null) {
            attendeeView.updateMonitor(monitor, updateRc, updateData);
        }
    }

    @Override
    public void onMonitorUnShared(MxScreenShareProvider.Monitor monitor) {
        if (attendeeView != null) {
            // Pins the child to its current pixel size before the monitor is removed.
            attendeeView.setLayoutParams(new FrameLayout.LayoutParams(attendeeView.getWidth(), attendeeView.getHeight()));
            attendeeView.unsharedMonitor(monitor);
        }
    }

    @Override
    public void onMouseUpdate(MxScreenShareProvider.MouseInfo mouseInfo) {
        // A null mouse info is logged and dropped.
        if (mouseInfo == null) {
            Log.e(logTag, "onMouseUpdate, invalud mouseInfo");
            return;
        }

        if (attendeeView == null) {
            return;
        }

        attendeeView.updateMouse(mouseInfo);
    }

    @Override
    public void onPageSize(DSDefines.Size size) {

    }

    @Override
    public void onSingleTouch(int type, Point pt) {

    }

    @Override
    public void onDoubleTouch(int type, Point pt) {

    }

    @Override
    public void onTouchMoving(int type, Point pt) {

    }


    /**
     * Called from every constructor.
     */
    private void initTransparentBackground() {
        super.setBackgroundColor(Color.TRANSPARENT);
    }

}
