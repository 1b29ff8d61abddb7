// Stand-in for DragSortListView (com.mobeta.android.dslv), which no registry serves: a plain list
// whose rows are not dragged; the drop listener and float-view controller are kept for it.
package com.mobeta.android.dslv;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {
    private final DragSortListView listView;
    private int dragHandleId;
    private boolean sortEnabled = true;
    private int backgroundColor;
    private int dragInitMode;

    public DragSortController(DragSortListView listView) {
        this.listView = listView;
    }

    public void setDragHandleId(int id) {
        this.dragHandleId = id;
    }

    public void setSortEnabled(boolean enabled) {
        this.sortEnabled = enabled;
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    public void setDragInitMode(int mode) {
        this.dragInitMode = mode;
    }

    public int startDragPosition(MotionEvent ev) {
        return dragHandleHitPosition(ev);
    }

    /** The row under the touch when it falls on that row's drag handle view, else -1. */
    public int dragHandleHitPosition(MotionEvent ev) {
        int position = listView.pointToPosition((int) ev.getX(), (int) ev.getY());
        if (position == DragSortListView.INVALID_POSITION) {
            return -1;
        }
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        View handle = row == null ? null : (dragHandleId == 0 ? row : row.findViewById(dragHandleId));
        return handle == null ? -1 : position;
    }

    /** Rows are not dragged: touches go to the list. */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public View onCreateFloatView(int position) {
        return null;
    }

    @Override
    public void onDragFloatView(View floatView, Point location, Point touch) {
    }

    @Override
    public void onDestroyFloatView(View floatView) {
    }
}
