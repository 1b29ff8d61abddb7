// Stand-in for DragRecyclerView (com.wonshinhyo.dragrecyclerview), which no registry serves, under
// the short names the code uses (a_2 the drag adapter, b_2 its holder, h the drag listener):
// items are reordered by dragging with the support library's ItemTouchHelper.
package com.wonshinhyo.dragrecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import java.util.Collections;
import java.util.List;

public abstract class a_2<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected final Context c;
    protected List<T> d;
    private h dragListener;
    private boolean handleDragEnabled;
    private boolean longPressDragEnabled;
    private boolean swipeEnabled;

    public a_2(Context context, List<T> items) {
        this.c = context;
        this.d = items;
    }

    /** The items, in their current order. */
    public List<T> a() {
        return d;
    }

    /** Sets the drag listener. */
    public void a(h listener) {
        this.dragListener = listener;
    }

    /** Handle drag on or off. */
    public void a(boolean enabled) {
        this.handleDragEnabled = enabled;
    }

    /** Long-press drag on or off. */
    public void b(boolean enabled) {
        this.longPressDragEnabled = enabled;
    }

    /** Swipe on or off. */
    public void c(boolean enabled) {
        this.swipeEnabled = enabled;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return d == null ? 0 : d.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        new ItemTouchHelper(new ItemTouchHelper.Callback() {
            private int dragFrom = -1;
            private int dragTo = -1;

            @Override
            public int getMovementFlags(RecyclerView view, RecyclerView.ViewHolder holder) {
                int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                int swipeFlags = swipeEnabled ? ItemTouchHelper.START | ItemTouchHelper.END : 0;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return longPressDragEnabled;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return swipeEnabled;
            }

            @Override
            public boolean onMove(RecyclerView view, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                int fromPosition = from.getAdapterPosition();
                int toPosition = to.getAdapterPosition();
                if (dragFrom == -1) {
                    dragFrom = fromPosition;
                    if (dragListener != null) {
                        dragListener.a(fromPosition);
                    }
                }
                dragTo = toPosition;
                Collections.swap(d, fromPosition, toPosition);
                notifyItemMoved(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                int position = holder.getAdapterPosition();
                d.remove(position);
                notifyItemRemoved(position);
            }

            @Override
            public void clearView(RecyclerView view, RecyclerView.ViewHolder holder) {
                super.clearView(view, holder);
                if (dragFrom != -1 && dragListener != null) {
                    dragListener.a(dragFrom, dragTo);
                }
                dragFrom = -1;
                dragTo = -1;
            }
        }).attachToRecyclerView(recyclerView);
    }
}
