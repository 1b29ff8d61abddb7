package com.belrazo.binder.widget;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Popup bubble inflated from a layout and shown at an anchor view, as the text tag content of
 * AnnotationLayerView. A touch outside the bubble dismisses it.
 */
public class BubbleWindow extends PopupWindow {

    private final View anchor;

    public BubbleWindow(int layoutId, View anchor) {
        super(LayoutInflater.from(anchor.getContext()).inflate(layoutId, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.anchor = anchor;
        // A background is needed for outside touches to dismiss the popup.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }

    public void show() {
        showAsDropDown(anchor);
    }
}
