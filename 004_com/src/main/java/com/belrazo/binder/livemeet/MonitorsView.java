/*
 * Displays the monitors of a remote screen share, with one child ScreenShareView per monitor id
 * and an optional laser cursor, all scaled by one shared factor and centered in this view.
 * shareMonitor creates or refreshes a monitor view and lays the views out again. updateMonitor
 * repaints a region of an existing view, and unshareMonitor removes one. layoutMonitors places
 * each child at its monitor rectangle's offset from the union of all monitor rectangles,
 * multiplied by the scale from setScaleFactor, and stretches the cursor view over the whole scaled
 * union. After each share the listener is given the unscaled size of that union.
 */
package com.belrazo.binder.livemeet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.widget.FrameLayout;

import com.belrazo.binder.datasharing.model.MonitorInfo;
import com.belrazo.binder.datasharing.model.MouseInfo;
import com.belrazo.binder.datasharing.model.ViewSize;
import com.belrazo.binder.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class MonitorsView extends FrameLayout {

    private static final String TAG = MonitorsView.class.getSimpleName();

    public interface AllViewsSizeListener {
        void onAllViewsSizeChanged(ViewSize viewSize);
    }

    /**
     * Lookups by monitor id scan this list linearly and return the first match.
     */
    private List<ScreenShareView> monitorViews = new ArrayList<>();
    private AllViewsSizeListener eventListener;
    private LaserCursorView cursorView;
    /**
     * Used as scratch space for each child's scaled size inside layoutMonitors. It is not what
     * getAllViewsSize returns.
     */
    private ViewSize allViewsSize = new ViewSize();
    /**
     * These scratch objects are reused on every layout pass instead of being allocated each time.
     */
    private Rect tmpRect = new Rect();
    private Point tmpPoint = new Point();
    private Rect clientRect = new Rect();
    /**
     * The scale stays 0 until setScaleFactor is called, and with 0 every computed rect has zero
     * width and height.
     */
    private float scale = 0;
    private ViewSize clientSize = new ViewSize();

    /**
     * Holds the last computed union, which getAllMonitorsRect returns once no monitor views
     * remain. Before any monitor is shared it is an empty Rect.
     */
    private Rect allMonitorsRect = new Rect();

    public MonitorsView(Context context) {
        super(context);
        initBackground();
    }

    public void setEventListener(AllViewsSizeListener listener) {
        this.eventListener = listener;
    }

    public void releaseChildViews() {
        Logger.debug(TAG, "releaseChildViews");
        // iterate over a copy, removeMonitorView() removes from monitorViews
        for (ScreenShareView child : new ArrayList<>(monitorViews)) {
            child.release();
            removeMonitorView(child);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Logger.info(TAG, "onSizeChanged w=" + w + " h=" + h + " oldW=" + oldw + " oldh=" + oldh);
        // A zero width or height is ignored, so clientSize keeps the last real size.
        if (w != 0 && h != 0) {
            this.clientSize.width = w;
            this.clientSize.height = h;
            Logger.info(TAG, "onSizeChanged mMyClientSize=" + clientSize.toString());
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void shareMonitor(MonitorInfo monitorInfo, int[] bitmapData) {
        Logger.info(TAG, "shareMointor the monitor id=" + monitorInfo.monitorId + " total monitorViews=" + monitorViews.size());
        ScreenShareView monView = findMonitorView(monitorInfo.monitorId);

        if (monView == null) {
            Logger.warn(TAG, "shareMointor doesn't have the monitor id=" + monitorInfo.monitorId);
            monView = new ScreenShareView(monitorInfo, getContext());
            monitorViews.add(monView);

            // A new view starts at the full current size. Its real bounds are set by
            // layoutMonitors.
            monView.setLayoutParams(new FrameLayout.LayoutParams(getWidth(), getHeight()));
            addView(monView);
        }
        allMonitorsRect = getAllMonitorsRect();

        monView.initView(monitorInfo, bitmapData);

        requestLayout();
        // The views are laid out right away at the current size, in addition to the layout pass
        // that requestLayout schedules.
        layoutMonitors(0, 0, getWidth(), getHeight());

        if (this.eventListener != null) {
            // The listener receives the unscaled union size from getAllViewsSize.
            this.eventListener.onAllViewsSizeChanged(getAllViewsSize());
        }
    }

    public void unshareMonitor(MonitorInfo monitorInfo) {
        Logger.info(TAG, "unsharedMonitor the monitor id=" + monitorInfo.monitorId + " total Monitor Views=" + monitorViews.size());
        ScreenShareView monView = findMonitorView(monitorInfo.monitorId);

        allMonitorsRect = getAllMonitorsRect();

        if (monView != null) {
            if (monitorViews.size() == 0) {
                setVisibility(INVISIBLE);
            }
            removeMonitorView(monView);
            // This lays the view out again at the last client rect so the remaining monitors get
            // new positions.
            layout(clientRect.left, clientRect.top, clientRect.right, clientRect.bottom);
            setVisibility(VISIBLE);
        }
    }

    /**
     * compute the rect w/ the scale factor that centered in the parent rect.
     */
    protected Rect computeScaledRect(Rect origRect, Rect parentRect) {
        Rect retRect = new Rect();

        // Example: with a 1920x1080 union, scale 0.5 and a 1000x800 parent, w = 960 and h = 540.
        // Then dx = 20 and dy = 130, giving (20, 130, 980, 670).
        int w = (int) (origRect.width() * this.scale);
        int h = (int) (origRect.height() * this.scale);
        int dx = 0;
        int dy = 0;

        // ensure the monitor views are centered in the current view port.
        if (w < parentRect.width()) {
            dx += (parentRect.width() - w) / 2;
        }

        if (h < parentRect.height()) {
            dy += (parentRect.height() - h) / 2;
        }

        retRect.set(dx, dy, dx + w, dy + h);

        return retRect;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutMonitors(l, t, r, b);
    }

    /**
     * layout all the monitors views w/ left, top based the total rect of all monitor views that
     * based on the current computed scaleFactor.
     */
    private void layoutMonitors(int l, int t, int r, int b) {

        Rect rect = getAllMonitorsRect();

        // Nothing is laid out with no width or an empty union. This covers an empty monitor list
        // whose cached union is still empty.
        if (r == 0 || rect.width() == 0 || rect.height() == 0) {
            return;
        }

        float factor = this.scale;
        Rect md = null;

        this.clientSize.width = r;
        this.clientSize.height = b;

        this.clientRect.set(l, t, r, b);

        // The scaled union, centered in the client rect, is the frame every child and the cursor
        // are placed in.
        Rect outerRect = computeScaledRect(rect, this.clientRect);

        for (ScreenShareView child : monitorViews) {

            md = child.getMonitorRect();

            allViewsSize.width = (long) (md.width() * factor);
            allViewsSize.height = (long) (md.height() * factor);

            // Example: monitors at (0,0,1920,1080) and (1920,0,3840,1080) give the union
            // (0,0,3840,1080). With factor 0.25 the second child starts 480 px right of
            // outerRect.left and is 480x270.
            tmpPoint.x = outerRect.left + (int) ((md.left - rect.left) * factor);
            tmpPoint.y = outerRect.top + (int) ((md.top - rect.top) * factor);

            tmpRect.set(tmpPoint.x, tmpPoint.y, (int) (tmpPoint.x + allViewsSize.width),
                    (int) (tmpPoint.y + allViewsSize.height));

            child.layout(tmpRect.left, tmpRect.top, tmpRect.right, tmpRect.bottom);
        }

        // update and layout the laser cursor view.
        if (this.cursorView != null) {
            // The cursor view gets the same factor and covers the whole scaled union, so cursor
            // coordinates use the same frame as the monitors.
            this.cursorView.setScaleFactor(factor);
            this.cursorView.layout(outerRect.left, outerRect.top, outerRect.right, outerRect.bottom);
        }
    }

    public void initBackground() {
        setBackgroundColor(Color.rgb(88, 95, 97));
    }

    public void updateMonitor(MonitorInfo monitorInfo, Rect updatedRect, int[] bitmapData) {
        ScreenShareView monView = findMonitorView(monitorInfo.monitorId);

        if (monView != null) {
            monView.updateView(updatedRect, bitmapData);
        } else {
            Logger.info(TAG, "updateMonitor can't find monView id=" + monitorInfo.monitorId);
        }
    }

    public void updateCursor(MouseInfo mouseInfo) {
        if (mouseInfo == null) {
            if (this.cursorView != null) {
                this.cursorView.hideCursor();
            }
            return;
        }

        if (cursorView == null) {
            cursorView = new LaserCursorView(getContext());
            cursorView.setScaleFactor(this.scale);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.leftMargin = 0;
            params.topMargin = 0;
            cursorView.setLayoutParams(params);
            addView(cursorView);
        }

        // A new bitmap is decoded only when the image has data. Otherwise the cursor keeps its
        // previous image and only moves.
        if (mouseInfo.image.length > 0 && mouseInfo.image.data != null) {
            if (cursorView != null) {
                cursorView.hideCursor();
                Bitmap curBitmap = BitmapFactory.decodeByteArray(mouseInfo.image.data, 0, mouseInfo.image.length);
                cursorView.setCursor(curBitmap);
            }
        }

        // The unscaled point goes to setCursorPos, and the point is then scaled in place. The *=
        // on int fields truncates, so x 2020 at scale 0.5 becomes 1010.
        Point cursorPos = computeCursorPoint(mouseInfo.position, mouseInfo.monitorId);
        this.cursorView.setCursorPos(cursorPos);

        cursorPos.x *= this.scale;
        cursorPos.y *= this.scale;

        cursorView.moveCursor(cursorPos.x, cursorPos.y);
    }

    /**
     * compute the cursor relative to view port of all the current monitors
     */
    private Point computeCursorPoint(Point pt, int monitorId) {

        Point cursorPoint = new Point();

        // An unknown id yields an empty Rect at the origin, so dx is then simply -allRect.left.
        Rect monitorRect = findMonitorRect(monitorId);

        Rect allRect = getAllMonitorsRect();

        int dx = monitorRect.left - allRect.left;
        int dy = monitorRect.top - allRect.top;

        cursorPoint.x = pt.x + dx;
        cursorPoint.y = pt.y + dy;

        return cursorPoint;
    }

    private ScreenShareView findMonitorView(int id) {

        for (int index = 0; index < monitorViews.size(); index++) {
            if (monitorViews.get(index).getMonitorId() == id) {
                return monitorViews.get(index);
            }
        }
        return null;
    }

    private void removeMonitorView(ScreenShareView screenShareView) {
        screenShareView.release();
        monitorViews.remove(screenShareView);
        // The view is also removed from this layout's children, matched by identity.
        for (int i = 0; i < this.getChildCount(); i++) {
            if (this.getChildAt(i) == screenShareView) {
                this.removeViewAt(i);
                break;
            }
        }
    }

    public ViewSize getAllViewsSize() {
        ViewSize s = null;
        Rect rect = getAllMonitorsRect();
        // The size is in unscaled monitor units, not screen pixels.
        s = new ViewSize(rect.width(), rect.height());
        return s;
    }

    /**
     * @return Rect the total Rect of all monitor views.
     */
    public Rect getAllMonitorsRect() {

        if (monitorViews.size() == 0) {
            return allMonitorsRect;
        }

        // The first rect is copied so that union() does not change that monitor's own rectangle.
        Rect r = new Rect(monitorViews.get(0).getMonitorRect());

        for (int i = 1; i < monitorViews.size(); i++) {
            // Each union grows r to cover both rects. (0,0,1920,1080) joined with
            // (1920,0,3840,1080) gives (0,0,3840,1080).
            r.union(monitorViews.get(i).getMonitorRect());
        }

        allMonitorsRect = r;

        return r;
    }

    private Rect findMonitorRect(int id) {
        Rect r = new Rect();

        for (int index = 0; index < monitorViews.size(); index++) {
            if (monitorViews.get(index).getMonitorId() == id) {
                r = new Rect(monitorViews.get(index).getMonitorRect());
                break;
            }
        }
        return r;
    }

    public float getScale() {
        return this.scale;
    }

    /**
     * setup the scaling factor for all monitor views.
     */
    public void setScaleFactor(float factor) {
        Logger.info(TAG, "setScaleFactor factor=" + factor);
        // The views are not laid out again here. The new factor takes effect on the next
        // layoutMonitors pass, while the cursor view gets it immediately.
        this.scale = factor;
        if (this.cursorView != null) {
            this.cursorView.setScaleFactor(this.scale);
        }

    }

    public Rect getClientRect() {
        return clientRect;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
