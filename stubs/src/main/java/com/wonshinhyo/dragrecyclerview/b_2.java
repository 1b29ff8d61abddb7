// Stand-in for DragRecyclerView (com.wonshinhyo.dragrecyclerview), which no registry serves, under
// the short names the code uses (a_2 the drag adapter, b_2 its holder, h the drag listener):
// items are reordered by dragging with the support library's ItemTouchHelper.
package com.wonshinhyo.dragrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belrazo.binder.ui.files.MultiSelector;

public class b_2 extends RecyclerView.ViewHolder {
    protected final MultiSelector multiSelector;

    public b_2(View itemView, MultiSelector multiSelector) {
        super(itemView);
        this.multiSelector = multiSelector;
    }
}
