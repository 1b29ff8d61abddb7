/*
 * Shows a horizontally scrolling strip of video thumbnail views, one per roster entry, kept in a
 * map keyed by roster id. Rosters come in through setRosters and the onRosterAdded,
 * onRosterUpdated and onRosterRemoved calls, which create, update or remove a child view and then
 * refresh the layout. Touches go to a GestureDetector: drags add to mNextX, while flings and
 * scrollTo drive a Scroller. onLayout clamps mNextX to the range 0 to maxScrollX, shifts every
 * child by its difference from mCurrentX, and reposts itself while the Scroller runs. When the
 * Scroller is idle and no drag is active, layout reports the end of the scroll and tells the item
 * listener which children are at least half visible.
 */
package com.belrazo.binder.ui.meet.video.thumbs;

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
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.belrazo.binder.ui.meet.video.MXVideoRoster;
import com.belrazo.binder.ui.meet.video.main.MXVideoThumbItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MXVideoThumbsListView extends AdapterView<ListAdapter> {
    private static final String TAG = MXVideoThumbsListView.class.getSimpleName();
    protected ListAdapter mAdapter;
    /**
     * Index of the slot just before the first child. A tap on child i maps to position
     * leftViewIndex + 1 + i, so with the -1 set in initState, child 0 is position 0.
     */
    private int leftViewIndex = -1;
    private int rightViewIndex = 0;
    /**
     * mCurrentX is the offset the children are currently laid out at. mNextX is the target offset
     * that drags, flings and scrollTo move, and it is applied at the next layout.
     */
    protected int mCurrentX;
    protected int mNextX;
    /**
     * Largest allowed mNextX: the total item width minus the view width, or 0 when all items fit.
     * For example, 5 items of 120 px in a 400 px view give 600 - 400 = 200.
     */
    private int maxScrollX = 0;
    /**
     * Left edge of the first child, summed over every layout shift; it becomes negative as the
     * content scrolls left.
     */
    private int displayOffset = 0;
    protected Scroller mItemsScroller;
    private GestureDetector gestureDetector;

    /**
     * Roster id to thumbnail view, so updates and removals can find their view and a roster
     * already present gets no second view.
     */
    private Map<String ,View> itemViews = new HashMap<>();
    OnItemChangedListener itemChangedListener;
    private List<MXVideoRoster> rosters = new ArrayList<>();
    private OnItemClickListener onItemClickListener;
    private OnVideoThumbsListListener videoThumbsListListener;
    private boolean isScrolling = false;
    private boolean isDragging = false;
    private int selectedPosition = INVALID_POSITION;

    /**
     * Posted from onLayout while the Scroller is still running, so each frame of a fling or
     * scrollTo gets another layout pass.
     */
    private Runnable requestLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    public interface OnItemChangedListener {
        void onItemHidden(MXVideoThumbItem item);

        void onItemDisplay(MXVideoThumbItem item);
    }

    public interface OnVideoThumbsListListener {
        void onScrollStarted();

        void onScrollEnded();
    }


    public void setOnItemChangedListener(OnItemChangedListener itemChangedListener) {
        this.itemChangedListener = itemChangedListener;
    }

    public void setOnVideoListViewListener(OnVideoThumbsListListener listener) {
        this.videoThumbsListListener = listener;
    }

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return MXVideoThumbsListView.this.onDown(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return MXVideoThumbsListView.this.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is the previous x minus the current x, so dragging the finger left gives a
            // positive value and moves the content left. isDragging holds off the scroll-end
            // dispatch in onLayout until dispatchTouchEvent sees the finger lift.
            synchronized(MXVideoThumbsListView.this){
                mNextX += (int)distanceX;
                isDragging = true;
            }
            // onScrollStarted fires once per scroll, since isScrolling stays true until
            // dispatchScrollEnded clears it.
            if(!isScrolling) {
                isScrolling = true;
                if(videoThumbsListListener != null)
                    videoThumbsListListener.onScrollStarted();
            }
            requestLayout();

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Hit test on the first child whose bounds contain the tap. The click is reported, and
            // selectedPosition set, only when a click listener is present.
            for(int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int left = child.getLeft();
                int right = child.getRight();
                int top = child.getTop();
                int bottom = child.getBottom();
                Rect rect = new Rect();
                rect.set(left, top, right, bottom);
                if(rect.contains((int)e.getX(), (int)e.getY())) {
                    if(onItemClickListener != null) {
                        // Example: with leftViewIndex -1, a tap on the third child gives position
                        // 2, which is passed as both position and id.
                        int position = leftViewIndex + 1 + i;
                        onItemClickListener.onItemClick(MXVideoThumbsListView.this, child, position, position);
                        selectedPosition = position;
                        requestLayout();
                    }
                    break;
                }
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            boolean ret = super.onDoubleTap(e);
            Log.d("HoritonztailList", "TTT onDoubleTap e=" + e);
            return ret;
        }

        public void onLongPress(MotionEvent e) {
        }
    };

    public MXVideoThumbsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initState();
    }

    public MXVideoThumbsListView(Context context) {
        super(context);
        initState();
    }

    /**
     * Both constructors call this, so the Scroller and GestureDetector exist before any layout or
     * touch event.
     */
    private synchronized void initState() {
        leftViewIndex = -1;
        rightViewIndex = 0;
        displayOffset = 0;
        mCurrentX = 0;
        mNextX = 0;
        maxScrollX = 0;
        mItemsScroller = new Scroller(getContext());
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Assumes every item has the first child's measured width; with no rosters or no children, the
     * extent is 0.
     */
    private void updateScrollExtent() {
        if(rosters.size() > 0 && getChildCount() > 0) {
            int total = rosters.size() * getChildAt(0).getMeasuredWidth();
            if(total > getWidth()) {
                maxScrollX = total - getWidth();
            }else
                maxScrollX = 0;
        } else
          maxScrollX = 0;
    }

    private void dispatchScrollEnded() {
        Log.d(TAG, "onScrollEnded mLeftViewIndex=" + leftViewIndex + " mRightViewIndex=" + rightViewIndex + " adapter=" + rosters.size() + " viewCnt=" + getChildCount());
        isScrolling = false;
        if(videoThumbsListListener != null)
            videoThumbsListListener.onScrollEnded();
        if(itemChangedListener == null)
            return;

        // An item counts as displayed when its centre lies strictly inside the view's width. A 100
        // px item at left -40 has its centre at 10, so it is displayed; at left -60 its centre is
        // at -10, so it is hidden. Every child is cast to MXVideoThumbItem.
        for(int i = 0; i < getChildCount(); i ++) {
            MXVideoThumbItem item = (MXVideoThumbItem)getChildAt(i);
            int halfItemWidth = item.getWidth()/2;

            if(((item.getRight() - halfItemWidth) > 0) &&
               ((item.getLeft() + halfItemWidth) < getWidth()))
                itemChangedListener.onItemDisplay(item);
            else
                itemChangedListener.onItemHidden(item);
        }
    }

    private void attachItemView(View view, int index) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if(params == null) {
            // Views without layout params get fill-parent params.
            params = new LayoutParams(LayoutParams.FILL_PARENT ,LayoutParams.FILL_PARENT);
        }

        if(index > getChildCount())
            return;

        // The view is added without triggering a layout pass, then measured with the view's
        // current size as an upper bound.
        addViewInLayout(view, index, params, true);
        view.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                     MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
     }

    private void refresh() {
        invalidate();
        requestLayout();
    }

    /**
     * dx is mCurrentX - mNextX, so moving mNextX from 0 to 30 gives dx = -30 and shifts the first
     * child's left edge 30 px left. Children are placed side by side from displayOffset at top 0,
     * each at its measured size.
     */
    private void offsetItems(int dx) {
        if(getChildCount() > 0) {
            displayOffset += dx;
            int left = displayOffset;

            Log.d(TAG, "TAG mDisplayOffset=" + displayOffset);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
                 left += child.getMeasuredWidth();
            }
        }
    }

    public void setRosters(List<MXVideoRoster> rosterList) {
        // Views from the previous list are reported hidden and then removed before the new list is
        // taken.
        if(this.rosters.size() > 0) {
            itemViews.clear();
            
            for(int i = 0; i < getChildCount(); i++) {
                if(itemChangedListener != null) 
                    itemChangedListener.onItemHidden((MXVideoThumbItem)getChildAt(i));
            }
            
            removeAllViewsInLayout();
        }

        // The list is stored by reference, and each roster's index in it sets where onRosterAdded
        // inserts its view. A null list becomes an empty one with no views.
        this.rosters = rosterList;
        if(this.rosters == null) {
            this.rosters = new ArrayList<>();
            return;
        }

        for(MXVideoRoster roster : this.rosters) {
            onRosterAdded(roster);
        }
    }

    protected View newView(int memberPos){
        // memberPos is only logged; every view is a new MXVideoThumbItem with wrap-content params.
        Log.d(TAG, "newView position=" + memberPos);
        View view = new MXVideoThumbItem(getContext());

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        return view;
    }

    public void onRosterAdded(MXVideoRoster roster) {
        View view = null;
        int width = 0;
        int index = 0;

        // A roster that already has a view keeps that view, and only the scroll extent is
        // recomputed.
        view = itemViews.get(roster.getRosterId());
        if(view == null) {
            index = rosters.indexOf(roster);
            view = newView(index);
            itemViews.put(roster.getRosterId(), view);
            attachItemView(view, index);
            ((MXVideoThumbItem)view).setRoster(roster);
        }
        width = view.getMeasuredWidth();

        // Extent from this view's width times the roster count. For example, 3 rosters of 120 px
        // in a 300 px view give 360 - 300 = 60.
        maxScrollX = width * rosters.size();
        if(maxScrollX > getWidth()) {
            maxScrollX -= getWidth();
        } else
            maxScrollX = 0;
        refresh();
    }

    public void onRosterUpdated(MXVideoRoster roster) {
        if(roster == null) {
            Log.w(TAG, "onRosterUpdated roster is null");
            return;
        }

        View view = itemViews.get(roster.getRosterId());
        if(view == null)
            return;

        MXVideoThumbItem item = (MXVideoThumbItem)view;
        item.setRoster(roster);
        // The display callback fires again only when the item reports that it needs a refresh; its
        // visibility is not checked here.
        if(item.needsRefresh() && itemChangedListener != null)
            itemChangedListener.onItemDisplay(item);
    }

    public void onRosterRemoved(MXVideoRoster rosterDeleted) {
        if(rosterDeleted == null) {
            Log.w(TAG, "onRosterUpdated roster is null");
            return;
        }

        View view = itemViews.get(rosterDeleted.getRosterId());
        if(view == null)
            return;

        // One item width is removed from the extent, clamped at 0, and the listener hears that the
        // item is hidden before the view is detached.
        maxScrollX -= view.getMeasuredWidth();

        //adjust max scroll
        if(maxScrollX < 0)
            maxScrollX = 0;
          
        itemViews.remove(rosterDeleted.getRosterId());
        if(itemChangedListener != null)
            itemChangedListener.onItemHidden((MXVideoThumbItem)view);

        removeViewInLayout(view);
        refresh();
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener l) {
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener l) {
        this.onItemClickListener = l;
    }

    @Override
    public void setOnItemLongClickListener(final OnItemLongClickListener l) {
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public ListAdapter getAdapter() {
        return null;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
    }

    @Override
    public void setSelection(int position) {
        Log.d(TAG, "setSelection position=" + position);
        // The position is only stored here; no layout pass is requested.
        selectedPosition = position;
    }

    @Override
    public int getSelectedItemPosition() {
        return selectedPosition;
    }


    @Override
    protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Children attached before the first layout were measured against a zero size, so they
        // are measured again whenever the bounds change.
        if(changed) {
            // Each child is measured against the new bounds, and then the extent is recomputed
            // from the first child's new width.
            for(int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.AT_MOST),
                                      MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.AT_MOST));
            }
            updateScrollExtent();
        }

        // computeScrollOffset advances the Scroller to the current time and returns true while it
        // is running; its position then becomes the target.
        if(mItemsScroller.computeScrollOffset()) {
            mNextX = mItemsScroller.getCurrX();
        }

        // Clamping at either end also stops a fling. For example, with maxScrollX at 200, a fling
        // reaching 260 sets mNextX to 200 and stops the Scroller.
        if(mNextX < 0) {
            mNextX = 0;
            forceStopScroll();
        }

        if(mNextX > maxScrollX) {
            mNextX = maxScrollX;
            forceStopScroll();
        }

        int dx = mCurrentX - mNextX;
        Log.d(TAG, "onLayout currentX=" + mCurrentX + " mNextX=" + mNextX + " dx=" + dx);
        offsetItems(dx);

        mCurrentX = mNextX;

        // The next pass is posted rather than requested inline, so it runs after this layout has
        // finished.
        if(!mItemsScroller.isFinished())
            post(requestLayoutRunnable);
        else if(!isDragging) {
            Log.w(TAG, "onLayout scroll is finished");
            // This runs on every layout where the scroller is idle and no drag is under way, so
            // display and hidden callbacks fire after each refresh, not only after a gesture.
            dispatchScrollEnded();
        }
    }

    public synchronized void scrollTo(int destX) {
        // The animation starts from the target mNextX, not mCurrentX, and destX is not clamped
        // here; onLayout clamps every step.
        mItemsScroller.startScroll(mNextX,0,destX - mNextX,0);
        requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch goes to the gesture detector, and the superclass dispatch is not called, so
        // the detector's result is returned as is.
        boolean ret = gestureDetector.onTouchEvent(ev);
        // A drag ends when the finger lifts, so dispatchScrollEnded runs once then, not on each step.
        if(isDragging && (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
            isDragging = false;
            requestLayout();
        }
        return ret;
    }

    protected boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        synchronized(MXVideoThumbsListView.this){
            // The velocity is negated because a leftward fling has negative velocityX but must
            // raise the scroll offset; the fling is bounded to 0 through maxScrollX.
            mItemsScroller.fling(mNextX,0, (int)-velocityX,0,0, maxScrollX,0,0);
        }
        requestLayout();

        return true;
    }

    protected boolean onDown(MotionEvent e) {
        // A new touch stops any running fling, so the finger catches the strip where it is.
        forceStopScroll();
        return true;
    }

    public void forceStopScroll() {
        mItemsScroller.forceFinished(true);
        if(videoThumbsListListener != null) {
            requestLayout();
        }
    }
}
