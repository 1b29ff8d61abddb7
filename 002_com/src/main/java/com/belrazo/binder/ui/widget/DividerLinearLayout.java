/*
 * A LinearLayout that paints a divider drawable in the gap between visible children along its
 * orientation. The divider and its options come from a default style when the layout is built.
 * During measurement it sets each child's leading margin to the divider size, so the gap exists.
 * In onDraw it paints the drawable in that gap. Both steps ask shouldDrawDivider, so the space
 * reserved and the dividers drawn match.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

class DividerLinearLayout extends LinearLayout {
    /**
     * Drawable painted in each gap; while null, onDraw paints nothing and no space is reserved.
     */
    private Drawable divider;

    private int dividerWidth;
    private int dividerHeight;
    /**
     * Bit flags from showDividers; only SHOW_DIVIDER_MIDDLE is acted on.
     */
    private int dividerMode;
    /**
     * Inset in pixels applied to both ends of every divider, across the layout's cross axis.
     */
    private int dividerPadding;

    private static final int[] ATTRS = new int[]{
            android.R.attr.divider,
            android.R.attr.showDividers,
            android.R.attr.dividerPadding
    };

    public DividerLinearLayout(Context context, int defStyle) {
        super(context);
        // The AttributeSet is null, so every value comes from the defStyle theme attribute;
        // indexes 0 to 2 below follow the order of ATTRS.
        final TypedArray a = context.obtainStyledAttributes(null, ATTRS, defStyle, 0);
        setDividerDrawable(a.getDrawable(0));
        dividerPadding = a.getDimensionPixelSize(2, 0);
        dividerMode = a.getInteger(1, 0);
        a.recycle();
    }

    /**
     * Runs for VERTICAL orientation, where each divider is a horizontal bar lying in the gap above
     * a child.
     */
    private void drawVerticalDividers(Canvas canvas) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child != null && child.getVisibility() != GONE) {
                if (shouldDrawDivider(i)) {
                    LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    // Subtracting the top margin reaches the start of the gap that
                    // measureChildWithMargins reserved, so the divider fills that gap and not the
                    // child.
                    final int top = child.getTop() - lp.topMargin;
                    drawHorizontalDivider(canvas, top);
                }
            }
        }

        if (shouldDrawDivider(count)) {
            final View child = getChildAt(count - 1);
            final int top;
            if (child == null) {
                top = getHeight() - getPaddingBottom() - dividerHeight;
            } else {
                top = child.getBottom();
            }
            drawHorizontalDivider(canvas, top);
        }
    }

    /**
     * Mirror of drawVerticalDividers for HORIZONTAL orientation: vertical bars placed in the
     * left-margin gap of each child.
     */
    private void drawHorizontalDividers(Canvas canvas) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child != null && child.getVisibility() != GONE) {
                if (shouldDrawDivider(i)) {
                    LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    final int left = child.getLeft() - lp.leftMargin;
                    drawVerticalDivider(canvas, left);
                }
            }
        }

        if (shouldDrawDivider(count)) {
            final View child = getChildAt(count - 1);
            final int left;
            if (child == null) {
                left = getWidth() - getPaddingRight() - dividerWidth;
            } else {
                left = child.getRight();
            }
            drawVerticalDivider(canvas, left);
        }
    }

    /**
     * Bar across the full width inside padding and dividerPadding; for example, width 300, side
     * paddings 16, dividerPadding 8 and top 100 with height 2 give bounds (24, 100, 276, 102).
     */
    private void drawHorizontalDivider(Canvas canvas, int top) {
        divider.setBounds(getPaddingLeft() + dividerPadding, top,
                getWidth() - getPaddingRight() - dividerPadding, top + dividerHeight);
        divider.draw(canvas);
    }

    private void drawVerticalDivider(Canvas canvas, int left) {
        divider.setBounds(left, getPaddingTop() + dividerPadding,
                left + dividerWidth, getHeight() - getPaddingBottom() - dividerPadding);
        divider.draw(canvas);
    }

    /**
     * Decides whether a divider belongs before the child at index; measurement and drawing both
     * use it.
     */
    private boolean shouldDrawDivider(int index) {
        // Nothing goes before the first child, and none goes after the end, so only gaps between
        // children qualify.
        if (index == 0 || index == getChildCount()) {
            return false;
        }
        // True when some earlier child is not GONE; with children A (GONE), B and C, index 1 gives
        // false and index 2 gives true, so the only divider sits above C.
        if ((dividerMode & SHOW_DIVIDER_MIDDLE) != 0) {
            boolean hasVisibleViewBefore = false;
            for (int i = index - 1; i >= 0; i--) {
                if (getChildAt(i).getVisibility() != View.GONE) {
                    hasVisibleViewBefore = true;
                    break;
                }
            }
            return hasVisibleViewBefore;
        }
        return false;
    }

    public void setDividerDrawable(Drawable divider) {
        // Passing the same instance returns without recomputing sizes or relayout.
        if (divider == this.divider) return;
        this.divider = divider;
        if (divider != null) {
            dividerWidth = divider.getIntrinsicWidth();
            dividerHeight = divider.getIntrinsicHeight();
        } else {
            dividerWidth = 0;
            dividerHeight = 0;
        }
        // The view must not be marked will-not-draw while it holds a divider, because onDraw is
        // what paints the dividers.
        setWillNotDraw(divider == null);
        // A new layout pass is needed because the margins reserved in measureChildWithMargins
        // depend on the divider's intrinsic size.
        requestLayout();
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        final int index = indexOfChild(child);
        final int orientation = getOrientation();
        final LayoutParams params = (LayoutParams) child.getLayoutParams();
        // The child's own leading margin is overwritten with the divider size, so LinearLayout
        // leaves exactly that gap before it.
        if (shouldDrawDivider(index)) {
            if (orientation == VERTICAL) {
                params.topMargin = dividerHeight;
            } else {
                params.leftMargin = dividerWidth;
            }
        }

        final int count = getChildCount();
        if (index == count - 1) {
            if (shouldDrawDivider(count)) {
                if (orientation == VERTICAL) {
                    params.bottomMargin = dividerHeight;
                } else {
                    params.rightMargin = dividerWidth;
                }
            }
        }
        // Measurement runs only after the margins are adjusted, so the gap counts toward the
        // measured size.
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Dividers are painted before super.onDraw; the children are painted afterwards in
        // dispatchDraw and cover anything that overlaps them.
        if (divider != null) {
            if (getOrientation() == VERTICAL) {
                drawVerticalDividers(canvas);
            } else {
                drawHorizontalDividers(canvas);
            }
        }
        super.onDraw(canvas);
    }
}
