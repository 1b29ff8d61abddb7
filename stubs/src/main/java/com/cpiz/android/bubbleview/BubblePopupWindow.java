// Stand-in for BubbleView (com.cpiz.android.bubbleview), which no registry serves: a plain popup
// beside an anchor view, without the bubble's drawn arrow.
package com.cpiz.android.bubbleview;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class BubblePopupWindow extends PopupWindow {
    private final View contentView;

    public BubblePopupWindow(View contentView, BubbleStyle bubbleView) {
        super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.contentView = contentView;
        setBackgroundDrawable(new ColorDrawable(0));
    }

    public void setCancelOnTouch(boolean cancel) {
        if (cancel) {
            contentView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    dismiss();
                    return false;
                }
            });
        } else {
            contentView.setOnTouchListener(null);
        }
    }

    public void setCancelOnTouchOutside(boolean cancel) {
        setOutsideTouchable(cancel);
        setFocusable(cancel);
    }

    /** Places the popup relative to the anchor as pos says, moved by the offsets. */
    public void showArrowTo(View anchor, RelativePos pos, int marginH, int marginV) {
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = contentView.getMeasuredWidth();
        int height = contentView.getMeasuredHeight();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int x;
        switch (pos.horizontalRelate) {
            case 1: x = left - width; break;
            case 2: x = left; break;
            case 3: x = left + anchor.getWidth() - width; break;
            case 4: x = left + anchor.getWidth(); break;
            default: x = left + (anchor.getWidth() - width) / 2; break;
        }
        int y;
        switch (pos.verticalRelate) {
            case 1: y = top - height; break;
            case 2: y = top; break;
            case 3: y = top + anchor.getHeight() - height; break;
            case 4: y = top + anchor.getHeight(); break;
            default: y = top + (anchor.getHeight() - height) / 2; break;
        }
        showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, x + marginH, y + marginV);
    }
}
