package com.belrazo.binder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid of the binder and page thumbnails that bounces: it may be dragged a little past its first
 * and last rows and springs back on release.
 */
public class BounceGridView extends GridView {

    private static final int MAX_OVERSCROLL_DP = 40;

    private final int maxOverScroll;

    public BounceGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxOverScroll = (int) (MAX_OVERSCROLL_DP * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
                maxOverScroll, isTouchEvent);
    }
}
