/*
 * Adds horizontal gaps around RecyclerView items. The first item gets startSpacing on its left,
 * each item but the last gets endSpacing on its right, and the last item gets a computed center
 * offset on its right.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DimenRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class HorizontalSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int startSpacing;
    private final int endSpacing;
    /**
     * This field is not final because a zero center dimension is replaced by a computed value on
     * first use.
     */
    private int centerOffset;


    public HorizontalSpaceItemDecoration(Context context, @DimenRes int start, @DimenRes int center, @DimenRes int end) {
        this.startSpacing = context.getResources().getDimensionPixelOffset(start);
        this.endSpacing = context.getResources().getDimensionPixelOffset(end);
        this.centerOffset = context.getResources().getDimensionPixelOffset(center);
    }

    private boolean isLastItem(View view, RecyclerView parent) {
        // This needs an adapter on the parent; the last adapter position is itemCount - 1.
        int itemCount = parent.getAdapter().getItemCount();
        return parent.getChildAdapterPosition(view) == itemCount - 1;
    }

    private boolean isFirstItem(View view, RecyclerView parent) {
        return parent.getChildAdapterPosition(view) == 0;
    }

    private int getCenterOffset(View view, RecyclerView parent) {
        if (centerOffset == 0) {
            int parentWidth = parent.getMeasuredWidth();
            int viewWidth = view.getMeasuredWidth();

            if (viewWidth != 0)
                centerOffset = (parentWidth - viewWidth + endSpacing) / 2;
        }

        return centerOffset;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        if (isFirstItem(view, parent))
            outRect.left = startSpacing;

        if (isLastItem(view, parent)) {
            outRect.right = getCenterOffset(view, parent);
        } else {
            // add spacing between items
            outRect.right = endSpacing;
        }
    }
}
