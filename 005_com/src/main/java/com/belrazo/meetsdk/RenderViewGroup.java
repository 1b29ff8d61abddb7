/*
 * Lays out each child that is not GONE over the same padded rectangle, so children overlap and
 * later ones draw over earlier ones. setBackgroundColor only stores the value and does not call
 * the View method, so the view's drawn background stays as it was.
 */
package com.belrazo.meetsdk;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class RenderViewGroup extends ViewGroup {

    private int mBackgroundColor = Color.BLACK;

    public RenderViewGroup(Context context) {
        super(context);
    }

    public RenderViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();
        final int paddingBottom = getPaddingBottom();

        final int childAreaWidth = right - left - paddingLeft - paddingRight;
        final int childAreaHeight = bottom - top - paddingTop - paddingBottom;

        for (int i = 0; i < getChildCount(); ++i) {

            final View child = getChildAt(i);

            if (child.getVisibility() != GONE) {

                // Offsets are relative to this group, so the box starts at the padding: a width of
                // 300 with 10px padding on each side gives x 10 to 290.
                child.layout(paddingLeft, paddingTop, paddingLeft + childAreaWidth, paddingTop + childAreaHeight);
            }
        }

    }

}
