// Stand-in for DragRecyclerView (com.wonshinhyo.dragrecyclerview), which no registry serves, under
// the short names the code uses (a_2 the drag adapter, b_2 its holder, h the drag listener):
// items are reordered by dragging with the support library's ItemTouchHelper.
package com.wonshinhyo.dragrecyclerview;

public interface h {
    /** An item was dropped: moved from start to position to. */
    void a(int start, int to);

    /** An item at from began to move. */
    void a(int from);
}
