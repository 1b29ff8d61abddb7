// Stand-in for the tooltip popup window (com.coderhour.tooltip), which no registry serves: a plain
// PopupWindow shown next to an anchor view or a rectangle (position 1 below, 4 above), without
// the tooltip's arrow.
package com.coderhour.tooltip;

import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

public class TooltipPopupWindow extends PopupWindow {
    private static final int POSITION_BELOW = 1;

    private final View contentView;
    private int windowPosition = POSITION_BELOW;
    private View anchorView;
    private RectF rectF;

    public TooltipPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
        this.contentView = contentView;
    }

    public TooltipPopupWindow setWindowPosition(int position) {
        this.windowPosition = position;
        return this;
    }

    public TooltipPopupWindow setAnchorView(View anchorView) {
        this.anchorView = anchorView;
        return this;
    }

    public TooltipPopupWindow setRectF(RectF rectF) {
        this.rectF = rectF;
        return this;
    }

    public TooltipPopupWindow setOutsideTouchableChain(boolean touchable) {
        setOutsideTouchable(touchable);
        setFocusable(touchable);
        return this;
    }

    public TooltipPopupWindow setBackgroundColor(int color) {
        setBackgroundDrawable(new ColorDrawable(color));
        return this;
    }

    public TooltipPopupWindow setBackgroundColorResource(int colorResId) {
        return setBackgroundColor(contentView.getContext().getResources().getColor(colorResId));
    }

    /** Shows the popup in the window of the given view, next to the anchor view or rectangle. */
    public void show(View parent) {
        RectF target = rectF;
        if (anchorView != null) {
            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);
            target = new RectF(location[0], location[1], location[0] + anchorView.getWidth(),
                    location[1] + anchorView.getHeight());
        }
        if (target == null) {
            showAtLocation(parent, Gravity.CENTER, 0, 0);
            return;
        }
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int x = (int) (target.centerX() - contentView.getMeasuredWidth() / 2f);
        int y = windowPosition == POSITION_BELOW ? (int) target.bottom
                : (int) (target.top - contentView.getMeasuredHeight());
        showAtLocation(parent, Gravity.TOP | Gravity.LEFT, Math.max(0, x), Math.max(0, y));
    }
}
