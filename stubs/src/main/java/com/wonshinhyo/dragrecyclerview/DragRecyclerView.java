// Stand-in for DragRecyclerView (com.wonshinhyo.dragrecyclerview), which no registry serves, under
// the short names the code uses (a_2 the drag adapter, b_2 its holder, h the drag listener):
// items are reordered by dragging with the support library's ItemTouchHelper.
package com.wonshinhyo.dragrecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DragRecyclerView extends RecyclerView {
    public DragRecyclerView(Context context) {
        super(context);
    }

    public DragRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
