/*
 * Lays out one ScreenShareView per shared monitor inside a frame, placing each at its position
 * within the union of all monitor rectangles, scaled by one shared factor and centred in the
 * client area, with an optional LaserPointerView cursor laid across the same scaled area.
 * shareMonitor adds or reinitialises a view and lays everything out at once, unshareMonitor
 * removes one, and onLayout reruns the same layoutMonitors pass. Monitor ids link incoming monitor
 * info, region updates and cursor frames to their views. Sizes stay zero until setScaleFactor sets
 * a non-zero scale.
 */
package com.belrazo.binder.livemeet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.belrazo.binder.capture.CaptureTypes;
import com.belrazo.binder.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MonitorLayout extends FrameLayout {
    /**
     * Views in the order they were shared, each found by its monitor id; removeMonitorView keeps
     * this list and the frame's children in step.
     */
    private List<ScreenShareView> monitorViews;
    /**
     * scaledSize, offset and childRect are scratch objects reused for every monitor in
     * layoutMonitors, so afterwards they hold only the last monitor's values.
     */
    private CaptureTypes.LongSize scaledSize;
    private LaserPointerView cursorView;
    private Rect childRect;
    private Point offset;
    /**
     * Bounds from the last layoutMonitors pass; unshareMonitor re-lays out with them and
     * getClientRect hands out this same object.
     */
    private Rect clientRect;
    /**
     * Layout pixels per monitor pixel; it starts at 0, which gives every child and the cursor zero
     * size until setScaleFactor is called.
     */
    private float scale;
    private CaptureTypes.LongSize clientSize;
    /**
     * Cached union of all monitor rectangles; it is kept when the list empties, so the last bounds
     * outlive the removal of every monitor.
     */
    private Rect allMonitorsRect;
    private static final String TAG = MonitorLayout.class.getSimpleName();

    private SizeListener eventListener;
    /**
     * Receives the unscaled union size of all monitors after each shareMonitor call.
     */
    public interface SizeListener {
        public void onViewsSizeChanged(CaptureTypes.LongSize newViewsSize);
    }
    public MonitorLayout(Context context) {
        super(context);
        this.monitorViews = new ArrayList();
        this.scaledSize = new CaptureTypes.LongSize();
        this.childRect = new Rect();
        this.offset = new Point();
        this.clientRect = new Rect();
        this.scale = 0.0F;
        this.clientSize = new CaptureTypes.LongSize();
        this.allMonitorsRect = new Rect();
        setDefaultBackground();
    }
    public void setEventListener(SizeListener listener) {
        eventListener = listener;
    }

    /**
     * Releases and detaches every monitor view; a cursor view, if one exists, stays a child.
     */
    public void releaseChildViews() {
        Logger.debug(TAG, "releaseChildViews");

        Iterator monitorViewsItr;
        ScreenShareView monitorView;
        // Iterate over a copy, since removeMonitorView() changes the list
        for(monitorViewsItr = new ArrayList<>(this.monitorViews).iterator(); monitorViewsItr.hasNext(); this.removeMonitorView(monitorView)) {
            monitorView = (ScreenShareView)monitorViewsItr.next();
            monitorView.release();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Logger.error(TAG, "onSizeChanged w="+w + " h="+h+" oldW="+oldw + " oldh="+oldh);

        // A zero width or height is ignored, so clientSize keeps the last non-empty size.
        if(w != 0 && h != 0) {
            this.clientSize.width = (long)w;
            this.clientSize.height = (long)h;
            Logger.error(TAG, "onSizeChanged mMyClientSize="+clientSize.toString());
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void shareMonitor(CaptureTypes.MonitorInfo monInfo, int[] colors) {
        Logger.error(TAG, "shareMointor the monitor id="+monInfo.monitorId+" total monitorViews="+monitorViews.size());

        // An existing view with the same id is reinitialised rather than duplicated.
        ScreenShareView monitorView = this.findMonitorView(monInfo.monitorId);
        if(monitorView == null) {
            Logger.warn(TAG, "shareMointor doesn't have the monitor id="+monInfo.monitorId);
            monitorView = new ScreenShareView(monInfo, this.getContext());
            this.monitorViews.add(monitorView);
            // A new view starts sized to the whole frame; layoutMonitors then gives it its real
            // rectangle.
            FrameLayout.LayoutParams lp = new LayoutParams(this.getWidth(), this.getHeight());
            monitorView.setLayoutParams(lp);
            this.addView(monitorView);
        }

        this.allMonitorsRect = this.getAllMonitorsRect();
        monitorView.initView(monInfo, colors);
        super.requestLayout();
        // Lays out right away with the current size, besides requesting a pass, so the view is
        // placed before the next layout pass runs.
        this.layoutMonitors(0, 0, this.getWidth(), this.getHeight());

        // The listener gets the union size in monitor pixels, not scaled ones.
        if (eventListener != null) {
            eventListener.onViewsSizeChanged(getAllViewsSize());
        }
    }

    public void unshareMonitor(CaptureTypes.MonitorInfo monInfo) {
        Logger.error(TAG, "unsharedMonitor the monitor id="+monInfo.monitorId+" total Monitor Views="+monitorViews.size());

        ScreenShareView monitorView = this.findMonitorView(monInfo.monitorId);
        this.allMonitorsRect = this.getAllMonitorsRect();
        if(monitorView != null) {
            if(monitorViews.size() == 0) {
                this.setVisibility(View.INVISIBLE);
            }

            this.removeMonitorView(monitorView);
            // Re-lays out with the client bounds stored by the last layoutMonitors pass.
            this.layout(this.clientRect.left, this.clientRect.top, this.clientRect.right, this.clientRect.bottom);
            this.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sizes src by the current scale and centres it within dst's width and height; the offsets
     * count from 0,0, not from dst.left or dst.top. For example a 1920x1080 src at scale 0.5
     * becomes 960x540, and in a 1200x800 dst gives left 120 and top 130, so (120,130,1080,670); a
     * side larger than dst keeps offset 0.
     */
    protected Rect scaleAndCenter(Rect src, Rect dst) {
        Rect ret = new Rect();
        int left = 0;
        int top = 0;
        int width = (int)((float)src.width() * this.scale);
        int height = (int)((float)src.height() * this.scale);
        if(width < dst.width()) {
            left = (dst.width() - width) / 2;
        }

        if(height < dst.height()) {
            top = (dst.height() - height) / 2;
        }

        ret.set(left, top, left + width, top +height);
        return ret;
    }

    @Override
    protected void onLayout(boolean changeSized, int left, int top, int right, int bottom) {
        this.layoutMonitors(left, top, right, bottom);
    }

    private void layoutMonitors(int left, int top, int right, int bottom) {
        Rect myAllMonitorsRect = this.getAllMonitorsRect();
        // Skips layout when the right edge is 0 or the union has no area, leaving the children
        // where they were.
        if(right != 0 && myAllMonitorsRect.width() != 0 && myAllMonitorsRect.height() != 0) {
            float scale = this.scale;
            // clientSize takes right and bottom as given, which equal width and height only when
            // left and top are 0.
            this.clientSize.width = (long)right;
            this.clientSize.height = (long)bottom;
            this.clientRect.set(left, top, right, bottom);
            // Centred rectangle for the whole scaled desktop; each monitor is then placed at its
            // scaled offset from the union's top-left corner.
            Rect scaleTotalRect = this.scaleAndCenter(myAllMonitorsRect, this.clientRect);
            Iterator monitorViewsItr = this.monitorViews.iterator();

            while(monitorViewsItr.hasNext()) {
                ScreenShareView monitorView = (ScreenShareView)monitorViewsItr.next();
                Rect monitorRect = monitorView.getMonitorRect();
                this.scaledSize.width = (long)((float)monitorRect.width() * scale);
                this.scaledSize.height = (long)((float)monitorRect.height() * scale);
                // With two 1920x1080 monitors side by side the union is 3840x1080; at scale 0.25
                // it becomes 960x270, centred in 1200x800 at (120,265), and the second monitor's
                // left of 1920 gives offset.x 120 + 480 = 600, so its childRect is
                // (600,265,1080,535).
                this.offset.x = scaleTotalRect.left + (int)((float)(monitorRect.left - myAllMonitorsRect.left) * scale);
                this.offset.y = scaleTotalRect.top + (int)((float)(monitorRect.top - myAllMonitorsRect.top) * scale);
                this.childRect.set(this.offset.x, this.offset.y, (int)((long)this.offset.x + this.scaledSize.width), (int)((long)this.offset.y + this.scaledSize.height));
                monitorView.layout(this.childRect.left, this.childRect.top, this.childRect.right, this.childRect.bottom);
            }

            // The cursor view spans the whole scaled union, so positions in union coordinates map
            // straight onto it.
            if(this.cursorView != null) {
                this.cursorView.setScaleFactor(scale);
                this.cursorView.layout(scaleTotalRect.left, scaleTotalRect.top, scaleTotalRect.right, scaleTotalRect.bottom);
            }

        }
    }

    public void setDefaultBackground() {
        this.setBackgroundColor(Color.rgb(88, 95, 97));
    }

    /**
     * Forwards a changed region and its colours to the view with the matching id; an unknown id is
     * logged and dropped.
     */
    public void updateMonitor(CaptureTypes.MonitorInfo monitor, Rect rect, int[] colors) {
        ScreenShareView monView = this.findMonitorView(monitor.monitorId);
        if(monView != null) {
            monView.updateView(rect, colors);
        } else {
            Logger.error(TAG, "updateMonitor can't find monView id="+monitor.monitorId);
        }

    }

    public void updateCursor(CaptureTypes.FrameInfo frameInfo) {
        // A null frame hides the cursor but keeps the view for later frames.
        if(frameInfo == null) {
            if(this.cursorView != null) {
                this.cursorView.hideCursor();
            }

            return;
        }

        if(this.cursorView == null) {
            this.cursorView = new LaserPointerView(this.getContext());
            this.cursorView.setScaleFactor(this.scale);
            // -2 is LayoutParams.WRAP_CONTENT for both width and height.
            LayoutParams lp = new LayoutParams(-2, -2);
            lp.leftMargin = 0;
            lp.topMargin = 0;
            this.cursorView.setLayoutParams(lp);
            this.addView(this.cursorView);
        }

        // A new cursor image is decoded from the buffer's bytes. Otherwise the previous image
        // stays.
        if(frameInfo.buffer.data != null && frameInfo.buffer.data.length > 0 && this.cursorView != null) {
            this.cursorView.hideCursor();
            byte[] cursorBits = frameInfo.buffer.data;
            // decodeByteArray returns null for bytes it cannot decode, and that null is passed on
            // to setCursor.
            Bitmap bitmap = BitmapFactory.decodeByteArray(cursorBits, 0, cursorBits.length);
            this.cursorView.setCursor(bitmap);
        }

        // The frame's offset is relative to the monitor whose id is frameInfo.index; with that
        // monitor at left 1920 in a union starting at 0, offset (100,50) becomes (2020,50), is
        // passed unscaled to setCursorPos, and at scale 0.25 layoutCursor gets (505,12).
        Point pos = this.toLayoutPoint(frameInfo.offset, frameInfo.index);
        this.cursorView.setCursorPos(pos);
        pos.x = (int)((float)pos.x * this.scale);
        pos.y = (int)((float)pos.y * this.scale);
        this.cursorView.layoutCursor(pos.x, pos.y);
    }

    /**
     * Turns a point relative to one monitor into union coordinates; an unknown id yields an empty
     * rect at 0,0, so the point is shifted only by the negated union origin.
     */
    private Point toLayoutPoint(Point srcPoint, int selectedMonitorId) {
        Point pt = new Point();
        Rect selectedMonitorRect = this.getMonitorRectById(selectedMonitorId);
        Rect allMonitorsRect = this.getAllMonitorsRect();
        int deltaX = selectedMonitorRect.left - allMonitorsRect.left;
        int deltaY = selectedMonitorRect.top - allMonitorsRect.top;
        pt.x = srcPoint.x + deltaX;
        pt.y = srcPoint.y + deltaY;
        return pt;
    }

    /**
     * Linear search returning the first view with the id, or null when none has it.
     */
    private ScreenShareView findMonitorView(int monId) {
        for(int i = 0; i < this.monitorViews.size(); ++i) {
            if(this.monitorViews.get(i).getMonitorId() == monId) {
                return this.monitorViews.get(i);
            }
        }

        return null;
    }

    /**
     * Drops the view from both the list and the frame's children; only the first matching child is
     * removed.
     */
    private void removeMonitorView(ScreenShareView monitorView) {
        monitorView.release();
        this.monitorViews.remove(monitorView);

        for(int i = 0; i < this.getChildCount(); ++i) {
            if(this.getChildAt(i) == monitorView) {
                this.removeViewAt(i);
                break;
            }
        }

    }

    public CaptureTypes.LongSize getAllViewsSize() {
        Rect allRect = this.getAllMonitorsRect();
        return new CaptureTypes.LongSize((long)allRect.width(), (long)allRect.height());
    }

    // return all monitors’ bound
    public Rect getAllMonitorsRect() {
        // With no views the cached union is returned unchanged.
        if(this.monitorViews.size() == 0) {
            return this.allMonitorsRect;
        } else {
            // Copies the first rect so that union() never alters a monitor's own rectangle.
            Rect mybMonitorsRect = new Rect(this.monitorViews.get(0).getMonitorRect());

            for(int i = 1; i < this.monitorViews.size(); ++i) {
                mybMonitorsRect.union(this.monitorViews.get(i).getMonitorRect());
            }

            // Every call refreshes the cached union as a side effect.
            this.allMonitorsRect = mybMonitorsRect;
            return this.allMonitorsRect;
        }
    }

    /**
     * Returns a copy of the matching monitor's rect, or an empty Rect when no view has the id.
     */
    private Rect getMonitorRectById(int id) {
        Rect ret = new Rect();

        for(int i = 0; i < this.monitorViews.size(); ++i) {
            if(this.monitorViews.get(i).getMonitorId() == id) {
                ret = new Rect(this.monitorViews.get(i).getMonitorRect());
                break;
            }
        }

        return ret;
    }

    public float getScale() {
        return this.scale;
    }

    /**
     * Only stores the factor and passes it to the cursor; the children move at the next
     * layoutMonitors pass.
     */
    public void setScaleFactor(float scale) {
        Logger.error(TAG, "setScaleFactor factor="+scale);
        this.scale = scale;
        if(this.cursorView != null) {
            this.cursorView.setScaleFactor(scale);
        }
    }

    /**
     * Returns the field itself, so callers see later layout changes and any change they make
     * alters it.
     */
    public Rect getClientRect() {
        return this.clientRect;
    }

    /**
     * Measuring is left to FrameLayout; placement happens entirely in onLayout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
