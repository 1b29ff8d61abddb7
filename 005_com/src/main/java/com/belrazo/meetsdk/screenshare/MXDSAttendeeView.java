/*
 * Displays a remote shared screen. Monitor views hold the pixel frames, and a cursor view overlays
 * the remote mouse; both are children of this page view. shareMointor creates at most one monitor
 * view and lays it out, updateMonitor pushes changed regions into it, and updateMouse creates,
 * moves or hides the cursor. Remote positions are shifted relative to the union of all monitor
 * rectangles and multiplied by scaleFactor, which callers set through setScaleFactor.
 * allMonitorsRect caches that union so it survives once the list is empty.
 */
package com.belrazo.meetsdk.screenshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.belrazo.binder.dsjava.DSDefines;
import com.belrazo.binder.ui.annotation.pageview.PageViewBase;
import com.belrazo.binder.ui.annotation.pageview.layer.ILayer;

import java.util.ArrayList;
import java.util.List;

public class MXDSAttendeeView extends PageViewBase implements ILayer.MatrixListener {
    private static final String logTag = MXDSAttendeeView.class.getSimpleName();

    /**
     * Monitor views in the order they were shared. Each one is also registered in mLayers and as a
     * child view, so removing a view must undo all three.
     */
    private List<MXDSMonitorView> monitorViews = new ArrayList<MXDSMonitorView>();
    private MXDSCursorView cursorView;

    private DSDefines.Size viewSize = new DSDefines.Size();
    private Rect tempRect = new Rect();
    private Point tempPoint = new Point();
    private boolean isMultiTouch = false;
    private Rect mContentRc = new Rect();
    /**
     * Remote-to-view scale, which stays 0 until setScaleFactor is called. Until then, cursor
     * positions and centered sizes collapse to zero.
     */
    private float scaleFactor = 0;

    private OnViewEventListener eventListener;

    private DSDefines.Size clientSize = new DSDefines.Size();

    /**
     * Last computed union of monitor rectangles. getAllMonitorsRect returns it when no monitor
     * views remain.
     */
    private Rect allMonitorsRect = new Rect();

    public MXDSAttendeeView(Context context) {
        super(context);
        showBlankScreen();
    }

    public void setEventListener(OnViewEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void releaseChildViews() {
        Log.d(logTag, "releaseChildViews");

        if (monitorViews != null) {
            // Iterates backwards because removeMonitorView deletes from monitorViews during the
            // loop, and a forward index would skip entries.
            for (int i = monitorViews.size() - 1; i >= 0; --i) {
                MXDSMonitorView monView = monitorViews.get(i);
                if (null != monView) {
                    removeMonitorView(monView);
                    mLayers.remove(monView);
                }
            }
        }
    }

    @Override
    public boolean handleTouchEvent(MotionEvent event) {
        // 0 = ACTION_DOWN, 5 / 261 = ACTION_POINTER_DOWN for the first / second pointer
        if (event.getAction() == 0) {
            isMultiTouch = false;
        } else if (event.getAction() == 5 || event.getAction() == 261) {
            isMultiTouch = true;
        }
        // Multi-touch state is recorded before the base class and gesture detection see the event.
        // Returning false leaves the event unconsumed.
        super.handleTouchEvent(event);
        detectGeneralGesture(event);
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        Log.e(logTag, "onSizeChanged w=" + w + " h=" + h + " oldW=" + oldw + " oldh=" + oldh);
        // A zero dimension is passed to the base class without overwriting clientSize, so the last
        // real size is kept while the view is collapsed.
        if (w == 0 || h == 0) {
            super.onSizeChanged(w, h, oldw, oldh);
            return;
        }

        this.clientSize.cx = w;
        this.clientSize.cy = h;
        Log.e(logTag, "onSizeChanged mMyClientSize=" + this.clientSize.toString());

        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Only one monitor view is ever created. When the id is unknown and a view already exists, the
     * call returns without drawing anything. For a new or known monitor, initView loads the pixels
     * before the layout step, so the monitor's rectangle is in place when layoutMonitors reads it.
     */
    public void shareMointor(final MxScreenShareProvider.Monitor monitor, int[] pixels
    ) {

        Log.e(logTag, "shareMointor the monitor id=" + monitor.id + " total monitorViews="
                + monitorViews.size());
        MXDSMonitorView monView = findMonitorView(monitor.id);
        if (monView == null) {
            if (monitorViews.size() >= 1) {
                return;
            }
            Log.w(logTag, "shareMointor doesn't have the monitor id=" + monitor.id);
            monView = new MXDSMonitorView(monitor, this.getContext());
            monitorViews.add(monView);
            monView.addMatrixListener(this);
            // The view is first sized to this view's current bounds, and layoutMonitors then lays
            // it over the whole area.
            monView.setLayoutParams(new FrameLayout.LayoutParams(this.getWidth(), this.getHeight
                    ()));
            addView(monView);
            mLayers.add(monView);
        }

        this.allMonitorsRect = getAllMonitorsRect();
        // Set the monitors rectangle
        monView.initView(monitor, pixels);

        super.requestLayout();

        // Lays out at once instead of waiting for the requested layout pass, so the new frame is
        // positioned immediately.
        layoutMonitors(0, 0, getWidth(), getHeight());

        if (this.eventListener != null) {
            this.eventListener.onPageSize(getAllViewsSize());
        }

    }

    public void unsharedMonitor(final MxScreenShareProvider.Monitor monitor) {
        Log.e(logTag, "unsharedMonitor the monitor id=" + monitor.id + " total Monitor Views="
                + monitorViews.size());
        MXDSMonitorView monView = findMonitorView(monitor.id);
        // The union is refreshed before removal, so the cached rectangle still includes the
        // departing monitor when it was the last one.
        this.allMonitorsRect = getAllMonitorsRect();
        if (monView != null) {
            if (this.monitorViews.size() == 0) {
                this.setVisibility(View.INVISIBLE);
            }
            removeMonitorView(monView);
            mLayers.remove(monView);
            // Re-lays out to the last content rectangle saved by layoutMonitors.
            layout(mContentRc.left, mContentRc.top, mContentRc.right, mContentRc.bottom);
            this.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Scales the view rectangle by scaleFactor and centers it on each axis where it fits; an axis
     * that overflows starts at 0. The result is measured from 0, not from the container's left and
     * top. Example: a 1920x1080 monitor at scale 0.5 becomes 960x540, and in a 1200x800 container
     * it lands at x=120, y=130.
     */
    protected Rect getCentralRect(Rect rcView, Rect rcContainer) {
        Rect rcCenter = new Rect();

        int cx = (int) (rcView.width() * scaleFactor);
        int cy = (int) (rcView.height() * scaleFactor);

        int x = 0;
        int y = 0;

        if (cx < rcContainer.width())
            x += (rcContainer.width() - cx) / 2;
        if (cy < rcContainer.height()) {
            y += (rcContainer.height() - cy) / 2;
        }

        rcCenter.set(x, y, x + cx, y + cy);
        return rcCenter;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        layoutMonitors(left, top, right, bottom);
    }

    /**
     * Nothing is laid out until the right edge is nonzero and the monitor union is nonempty.
     * Monitor views fill the whole given area, while the cursor view gets the centered, scaled
     * page rectangle.
     */
    private void layoutMonitors(int left, int top, int right, int bottom) {
        Rect rc = getAllMonitorsRect();

        if (right == 0 || rc.width() == 0 || rc.height() == 0) {
            return;
        }

        float oldScale = scaleFactor;
        // clientSize stores right and bottom, not width and height, so it equals the size only
        // when left and top are 0.
        clientSize.cx = right;
        clientSize.cy = bottom;

        mContentRc.set(left, top, right, bottom);
        Rect mRcPage = rc;
        Rect rcActual = getCentralRect(mRcPage, mContentRc);
        for (MXDSMonitorView monView : monitorViews) {
            monView.layout(left, top, right, bottom);
        }

        if (cursorView != null) {
            cursorView.setScaleFactor(oldScale);
            cursorView.layout(rcActual.left, rcActual.top, rcActual.right, rcActual.bottom);
        }
    }

    public void showBlankScreen() {
        int clrBack = Color.rgb(88, 95, 97);
        setBackgroundColor(clrBack);
    }

    /**
     * Updates for a monitor without a view are logged and dropped, such as updates for a second
     * monitor that shareMointor turned away.
     */
    public void updateMonitor(final MxScreenShareProvider.Monitor monitor, final Rect rcUpdated,
                              int[] pixels) {
        MXDSMonitorView monView = findMonitorView(monitor.id);
        if (monView != null) {
            monView.updateView(rcUpdated, pixels);
        } else {
            Log.e(logTag, "updateMonitor can't find monView id=" + monitor.id);
        }
    }

    /**
     * A null mouseInfo hides the cursor. Otherwise the cursor view is created on first use with
     * the current scale, a new cursor image is decoded when data is present, and the position is
     * converted to page coordinates and scaled.
     */
    public void updateMouse(MxScreenShareProvider.MouseInfo mouseInfo) {
        if (mouseInfo == null) {
            if (cursorView != null)
                cursorView.hide();
            return;
        }
        if (cursorView == null) {

            cursorView = new MXDSCursorView(this.getContext());
            cursorView.setScaleFactor(this.scaleFactor);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = 0;
            layoutParams.topMargin = 0;
            cursorView.setLayoutParams(layoutParams);

            addView(cursorView);
        }

        // hide detaches the image first, and setCursor attaches it again. The bytes are decoded
        // only when the byte count fits inside the array; otherwise setCursor gets null, which
        // clears the image.
        if ((mouseInfo.cursor.nDataSize > 0 || mouseInfo.cursor.arrDataBits != null) && cursorView != null) {
            this.cursorView.hide();
            Bitmap bitmap = null;
            byte[] cursorData = mouseInfo.cursor.arrDataBits;
            int cursorDataSize = mouseInfo.cursor.nDataSize;
            if (cursorData != null && cursorDataSize >= 0 && cursorDataSize <= cursorData.length) {
                bitmap = BitmapFactory.decodeByteArray(cursorData, 0, cursorDataSize);
            } else {
                Log.e(logTag, "updateMouse invalid cursor data size=" + cursorDataSize);
            }
            this.cursorView.setCursor(bitmap);
        }

        Point ptTemp = offsetPointToMonitor(mouseInfo.mousePos, mouseInfo.monitorId);
        // The cursor keeps the unscaled position for its own relayouts, while move gets the scaled
        // one. Example: a monitor 1920 right of the union's left edge, a mouse at (100, 50) and
        // scale 0.5 give a stored position of (2020, 50) and move(1010, 25).
        this.cursorView.setCursorPos(ptTemp);
        ptTemp.x = (int) (ptTemp.x * scaleFactor);
        ptTemp.y = (int) (ptTemp.y * scaleFactor);
        cursorView.move(ptTemp.x, ptTemp.y);

    }

    /**
     * Shifts the point by the distance from the union's top-left to the monitor's top-left. An
     * unknown id yields an empty rectangle at 0,0, so the shift then becomes minus the union's
     * origin.
     */
    private Point offsetPointToMonitor(Point ptOrig, int monitorId) {
        Point ptTemp = new Point();
        Rect rc = findMonitorRect(monitorId);
        Rect rcAll = getAllMonitorsRect();
        int dx = rc.left - rcAll.left;
        int dy = rc.top - rcAll.top;

        ptTemp.x = ptOrig.x + dx;
        ptTemp.y = ptOrig.y + dy;

        return ptTemp;
    }

    private MXDSMonitorView findMonitorView(int monitorId) {
        for (int i = 0; i < monitorViews.size(); ++i) {
            if (monitorViews.get(i).getMonitorId() == monitorId)
                return monitorViews.get(i);
        }
        return null;
    }

    /**
     * Releases the view's buffers, drops it from the list and removes it from the child views;
     * removing it from mLayers is left to the caller.
     */
    private void removeMonitorView(MXDSMonitorView monitorView) {
        monitorView.release();
        monitorViews.remove(monitorView);
        for (int i = 0; i < getChildCount(); ++i) {
            View v = getChildAt(i);
            if (v == monitorView) {
                removeViewAt(i);
                break;
            }
        }
    }


    public DSDefines.Size getAllViewsSize() {
        Rect rc = getAllMonitorsRect();
        return new DSDefines.Size(rc.width(), rc.height());
    }

    /**
     * Recomputes the union of all monitor rectangles on each call and caches it. With no monitor
     * views it returns the cached rectangle, which is empty at first.
     */
    public Rect getAllMonitorsRect() {
        if (monitorViews.size() == 0)
            return this.allMonitorsRect;

        Rect rcAll = new Rect(monitorViews.get(0).getMonitorRect());
        for (int i = 1; i < monitorViews.size(); ++i) {
            rcAll.union(monitorViews.get(i).getMonitorRect());
        }

        this.allMonitorsRect = rcAll;
        return rcAll;
    }

    /**
     * Returns a copy of the matching monitor's rectangle, or an empty rectangle when no view has
     * that id.
     */
    private Rect findMonitorRect(int monitorId) {
        Rect rc = new Rect();
        for (int i = 0; i < monitorViews.size(); ++i)
            if (monitorViews.get(i).getMonitorId() == monitorId) {
                rc = new Rect(monitorViews.get(i).getMonitorRect());
                break;
            }
        return rc;
    }

    public float getScale() {
        return scaleFactor;
    }

    /**
     * Passes the new scale to an existing cursor view. The cursor is not moved until the next
     * updateMouse or layout.
     */
    public void setScaleFactor(float scale) {
        Log.e(logTag, "setScaleFactor factor=" + scale);
        scaleFactor = scale;
        if (cursorView != null) {
            cursorView.setScaleFactor(scaleFactor);
        }
    }

    @Override
    public void onDisplayMatrixChanged(Matrix matrix) {
        if (cursorView != null) {
        }
    }

    /**
     * Callbacks to the host. onPageSize is sent from shareMointor with the union's size, and the
     * touch callbacks carry a monitor id and a point.
     */
    public interface OnViewEventListener {
        void onPageSize(com.belrazo.binder.dsjava.DSDefines.Size size);

        void onSingleTouch(int monitorId, Point ptTouch);

        void onDoubleTouch(int monitorId, Point ptTouch);

        void onTouchMoving(int monitorId, Point ptNew);
    }

}
