/*
 * Shows one thumbnail view per roster in a strip that scrolls sideways, keeps those views in a map
 * keyed by roster id, and lays them out left to right in child order. Touch gestures either move
 * mNextX directly or start the Scroller. Each layout pass clamps mNextX to the range 0 to mMaxX,
 * shifts every child by the change from mCurrentX, and posts another layout while a fling or
 * scrollTo animation is still running. When the movement stops, listeners learn that the scroll
 * has ended and which thumbnails are at least half visible.
 */
package com.belrazo.mxvideo.thumbs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.belrazo.mxvideo.MXVideoRoster;
import com.belrazo.mxvideo.main.MXVideoThumbItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MXVideoThumbsListView extends AdapterView<ListAdapter> {
    private static final String TAG = MXVideoThumbsListView.class.getSimpleName();

    public interface OnVideoThumbsListListener {
        public void onScrollStarted();

        public void onScrollEnded();
    }

    private OnVideoThumbsListListener mOnListener;

    public void setOnVideoListViewListener(OnVideoThumbsListListener listener) {
        mOnListener = listener;
    }

    protected ListAdapter mAdapter;
    /**
     * Starts at -1 and is changed only in initView, which sets it to -1 again, so tap positions
     * come out equal to child indexes.
     */
    private int mLeftViewIndex = -1;
    private int mRightViewIndex = 0;
    protected int mCurrentX;
    protected int mNextX;
    /**
     * This is the largest scroll offset, the total content width minus the view width, and it is
     * never below 0. It bounds both the clamping in onLayout and the range of a fling.
     */
    private int mMaxX = 0;
    /**
     * This is the left edge of the first child, in this view's coordinates. It moves by dx on each
     * layout pass, so it becomes negative as content scrolls left.
     */
    private int mDisplayOffset = 0;
    protected Scroller mItemsScroller;
    private GestureDetector mGesture;
    /**
     * Maps a roster id to its thumbnail view, so add, update and remove can find the child for a
     * roster without searching the children.
     */
    private Map<String, View> mAllViewItemsMap = new HashMap<String, View>();
    private List<MXVideoRoster> mRosters = new ArrayList<MXVideoRoster>();
    private AdapterView.OnItemClickListener mOnItemClickedListener;

    public interface OnItemChangedListener {
        public void onItemHidden(MXVideoThumbItem child);

        public void onItemDisplay(MXVideoThumbItem child);
    }

    OnItemChangedListener mItemChangedListener;

    public void setOnItemChangedListener(OnItemChangedListener listener) {
        mItemChangedListener = listener;
    }

    /**
     * When rosters were already shown, each existing child is first reported hidden and then
     * removed. A null list becomes an empty list with no children. Otherwise each roster is added
     * in list order through onRosterAdded.
     */
    public void setRosters(List<MXVideoRoster> rosters) {
        if (mRosters.size() > 0) {
            mAllViewItemsMap.clear();
            for (int i = 0; i < this.getChildCount(); i++) {
                if (null != mItemChangedListener) {
                    mItemChangedListener.onItemHidden((MXVideoThumbItem) getChildAt(i));
                }
            }

            removeAllViewsInLayout();
        }

        mRosters = rosters;
        if (mRosters == null) {
            mRosters = new ArrayList<MXVideoRoster>();
            return;
        }

        for (MXVideoRoster r : mRosters) {
            onRosterAdded(r);
        }
    }

    /**
     * Assumes all thumbnails share the first child's measured width. For example, 5 rosters at 120
     * px make 600 px; in a 400 px view, mMaxX becomes 200.
     */
    private void recalculateMaxX() {
        if (mRosters.size() > 0 && getChildCount() > 0) {
            int lastItemWidth;
            int totalWidth = 0;

            lastItemWidth = getChildAt(0).getMeasuredWidth();
            totalWidth = lastItemWidth * mRosters.size();

            if (totalWidth > getWidth()) {
                mMaxX = totalWidth - getWidth();
            } else {
                mMaxX = 0;
            }
        } else {
            mMaxX = 0;
        }
    }

    protected View newView(int position) {
        Log.d(TAG, "newView position=" + position);

        View view = new MXVideoThumbItem(getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * A roster whose id already has a view gets no new child; only mMaxX is recomputed. A new view
     * is inserted at the roster's first indexOf position before setRoster is called. Before the
     * first layout getWidth() is 0, so mMaxX equals the full content width until onLayout
     * recalculates it.
     */
    public void onRosterAdded(MXVideoRoster r) {
        MXVideoThumbItem ri;
        int lastItemWidth = 0;

        View item = mAllViewItemsMap.get(r.getRosterId());
        if (null == item) {
            int index = mRosters.indexOf(r);
            ri = (MXVideoThumbItem) newView(index);
            mAllViewItemsMap.put(r.getRosterId(), ri);
            addAndMeasureChild(ri, index);
            ri.setRoster(r);
            lastItemWidth = ri.getMeasuredWidth();
        } else {
            lastItemWidth = item.getMeasuredWidth();
        }

        mMaxX = lastItemWidth * mRosters.size();
        if (mMaxX > getWidth()) {
            mMaxX = mMaxX - getWidth();
        } else {
            mMaxX = 0;
        }
        onDataChanged();
    }

    /**
     * Null rosters and ids with no view are ignored; otherwise the existing view is given the new
     * roster data and redrawn.
     */
    public void onRosterUpdated(MXVideoRoster r) {
        MXVideoThumbItem ri;
        if (r == null) {
            Log.w(TAG, "onRosterUpdated roster is null");
            return;
        }
        ri = (MXVideoThumbItem) mAllViewItemsMap.get(r.getRosterId());
        if (null == ri) {
            return;
        }

        ri.setRoster(r);
        onDataChanged();
    }

    /**
     * mMaxX drops by the removed item's width and is held at 0. The listener hears onItemHidden
     * before the view leaves the layout.
     */
    public void onRosterRemoved(MXVideoRoster r) {
        if (r == null) {
            Log.w(TAG, "onRosterUpdated roster is null");
            return;
        }
        View ri = mAllViewItemsMap.get(r.getRosterId());
        if (null == ri) {
            return;
        }

        mMaxX -= (ri.getMeasuredWidth());
        if (mMaxX < 0) {
            mMaxX = 0;
        }

        mAllViewItemsMap.remove(r.getRosterId());
        if (null != mItemChangedListener) {
            mItemChangedListener.onItemHidden((MXVideoThumbItem) ri);
        }

        this.removeViewInLayout(ri);
        onDataChanged();
    }

    private void onDataChanged() {
        invalidate();
        requestLayout();
    }

    public MXVideoThumbsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MXVideoThumbsListView(Context context) {
        super(context);
        initView();
    }

    /**
     * Puts scroll state back to the origin and creates the Scroller and the gesture detector.
     * mOnGesture is already set when this runs from a constructor, because field initializers run
     * first.
     */
    private synchronized void initView() {
        mLeftViewIndex = -1;
        mRightViewIndex = 0;
        mDisplayOffset = 0;
        mCurrentX = 0;
        mNextX = 0;
        mMaxX = 0;
        mItemsScroller = new Scroller(getContext());
        mGesture = new GestureDetector(getContext(), mOnGesture);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickedListener = listener;
    }

    public View getSelectedView() {
        return null;
    }

    private int mSelectedIndex = -1;

    public void setSelection(int position) {
        Log.d(TAG, "setSelection position=" + position);
        mSelectedIndex = position;
    }

    public int getSelectedItemPosition() {
        return mSelectedIndex;
    }

    @Override
    public ListAdapter getAdapter() {
        return null;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
    }

    /**
     * Posted, not called directly, so the next scroll step happens on a later frame instead of
     * inside the current layout pass.
     */
    private Runnable mAsyncRequestLayout = new Runnable() {
        @Override
        public void run() {
            MXVideoThumbsListView.this.requestLayout();
        }
    };


    @Override
    protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Children added before the first layout were measured against a zero size, so they are
        // measured again whenever the bounds change.
        if (changed) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.AT_MOST));
            }
            recalculateMaxX();
        }

        // While a fling or scrollTo is animating, the scroller's current x replaces any drag
        // offset.
        if (mItemsScroller.computeScrollOffset()) {
            mNextX = mItemsScroller.getCurrX();
        }

        // Clamping also stops the scroller, so a fling that hits either end finishes instead of
        // pushing on past it.
        if (mNextX < 0) {
            mNextX = 0;
            forceStopScroll();
        }

        if (mNextX > mMaxX) {
            mNextX = mMaxX;
            forceStopScroll();
        }

        // dx is the opposite of the scroll change. Moving from 0 to 50 gives dx -50, which shifts
        // every child 50 px left.
        int dx = mCurrentX - mNextX;
        Log.d(TAG, "onLayout currentX=" + mCurrentX + " mNextX=" + mNextX + " dx=" + dx);

        positionItems(dx);
        mCurrentX = mNextX;
        // Scroll end is reported on any layout pass where the scroller is finished and no drag is
        // in progress. This includes passes caused by data changes.
        if (!mItemsScroller.isFinished()) {
            post(mAsyncRequestLayout);
        } else if (!mIsDragging) {
            Log.w(TAG, "onLayout scroll is finished");
            onScrollEnded();
        }
    }
    private boolean mIsScrolling = false;
    private boolean mIsDragging = false;

    /**
     * Clears mIsScrolling, so the next drag raises onScrollStarted again.
     */
    private void onScrollEnded() {
        Log.d(TAG, "onScrollEnded mLeftViewIndex=" + mLeftViewIndex + " mRightViewIndex=" + mRightViewIndex
                        + " adapter=" + mRosters.size() + " viewCnt=" + getChildCount());
        mIsScrolling = false;
        if (null != mOnListener) {
            mOnListener.onScrollEnded();
        }

        if (null == mItemChangedListener) {
            return;
        }

        // an item counts as displayed when at least half of it is inside the view
        for (int i = 0; i < getChildCount(); i++) {
            MXVideoThumbItem vti = (MXVideoThumbItem) getChildAt(i);
            int marginWidth = vti.getWidth() / 2;
            // With a 120 px item in a 400 px view, an item spanning 340 to 460 gives 460-60=400>0
            // but 340+60=400 is not <400, so it is reported hidden.
            if (vti.getRight() - marginWidth > 0 && vti.getLeft() + marginWidth < getWidth()) {
                mItemChangedListener.onItemDisplay(vti);
            } else {
                mItemChangedListener.onItemHidden(vti);
            }
        }
    }

    /**
     * Children are measured with AT_MOST the view's current size. An index beyond the current
     * child count adds nothing.
     */
    private void addAndMeasureChild(final View child, int index) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }

        if (index > getChildCount()) {
            return;
        }
        addViewInLayout(child, index, params, true);
        final int childWidth = getWidth();
        child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(getHeight(),
                        MeasureSpec.AT_MOST));
    }

    /**
     * Children are placed edge to edge from mDisplayOffset at their measured sizes, and each one's
     * top is fixed at 0.
     */
    private void positionItems(final int dx) {
        if (getChildCount() > 0) {
            mDisplayOffset += dx;
            int left = mDisplayOffset;
            Log.d(TAG, "TAG mDisplayOffset=" + mDisplayOffset);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int childWidth = child.getMeasuredWidth();
                child.layout(left, 0, left + childWidth, child.getMeasuredHeight());
                left += childWidth;
            }
        }
    }

    /**
     * Animates from the current target to x. For example, from 100 to 300 the scroller moves by
     * 200, and onLayout later clamps the result to the range 0 to mMaxX.
     */
    public synchronized void scrollTo(int x) {
        mItemsScroller.startScroll(mNextX, 0, x - mNextX, 0);
        requestLayout();
    }

    public boolean dispatchTouchEvent(MotionEvent e) {
        boolean handled = mGesture.onTouchEvent(e);
        // A drag ends when the finger lifts, so onScrollEnded runs once then, not on each step.
        if (mIsDragging && (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
            mIsDragging = false;
            requestLayout();
        }
        return handled;
    }

    /**
     * The fling velocity is negated because a finger moving right should lower the offset. The
     * scroller is given 0 and mMaxX as its horizontal limits.
     */
    protected boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        synchronized (MXVideoThumbsListView.this) {
            mItemsScroller.fling(mNextX, 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
        }
        requestLayout();

        return true;
    }

    /**
     * Touching down halts any running fling so that a new drag starts from where the content is
     * now.
     */
    protected boolean onDown(MotionEvent e) {
        forceStopScroll();
        return true;
    }

    /**
     * The scroller stops at once. A layout pass is requested here only when a scroll listener is
     * registered.
     */
    public void forceStopScroll() {
        mItemsScroller.forceFinished(true);
        if (null != mOnListener) {
            requestLayout();
        }
    }

    private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            return MXVideoThumbsListView.this.onDown(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return MXVideoThumbsListView.this.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                        float distanceY) {
            synchronized (MXVideoThumbsListView.this) {
                // GestureDetector's distanceX is previous minus current x, so dragging left gives
                // a positive value, raises the offset and moves the content left.
                mNextX += (int) distanceX;
                mIsDragging = true;
            }

            // onScrollStarted fires only on the first scroll step after the last scroll end, not
            // on every move event.
            if (!mIsScrolling) {
                mIsScrolling = true;
                if (null != mOnListener) {
                    mOnListener.onScrollStarted();
                }
            }

            requestLayout();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The tap point and the child bounds are both in this view's coordinates, so each
            // child's layout rectangle can be tested directly.
            Rect bounds = new Rect();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int left = child.getLeft();
                int right = child.getRight();
                int top = child.getTop();
                int bottom = child.getBottom();
                bounds.set(left, top, right, bottom);
                if (bounds.contains((int) e.getX(), (int) e.getY())) {
                    if (mOnItemClickedListener != null) {
                        // With mLeftViewIndex at -1, tapping the third child reports position 2 as
                        // both position and id.
                        int newPos = mLeftViewIndex + 1 + i;
                        mOnItemClickedListener.onItemClick(MXVideoThumbsListView.this, child, newPos, newPos);
                        mSelectedIndex = newPos;
                        requestLayout();
                    }
                    return true;
                }
            }
            // The tap counts as consumed even when it misses every child.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // The default double-tap handling is kept and the event is only logged.
            boolean handled = super.onDoubleTap(e);
            Log.d("HoritonztailList", "TTT onDoubleTap e=" + e);
            return handled;
        }
    };
}
