// Stand-in for DragRecyclerView (com.wonshinhyo.dragrecyclerview), which no registry serves, under
// the short names the code uses (a_2 the drag adapter, b_2 its holder, h the drag listener):
// items are reordered by dragging with the support library's ItemTouchHelper.
package com.wonshinhyo.dragrecyclerview;

import android.view.View;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.SwappingHolder;

public class b_2 extends SwappingHolder {
    protected final MultiSelector mMultiSelector;

    public b_2(View itemView, MultiSelector multiSelector) {
        super(itemView, multiSelector);
        this.mMultiSelector = multiSelector;
    }
}
