package com.belrazo.binder.ui.annotation.pageview.layer.callback;

import android.view.MotionEvent;

import com.am.svg.SVGTextareaElement;

/**
 * Hooks a drawer uses to drive in-place text editing and the soft keyboard.
 */
public interface MovableCallback {
    //start edit text
    void startEditText(SVGTextareaElement element);

    //refresh edit text
    void refreshEditText();

    //show soft input
    void showSoftInput();

    //hide soft input
    void hideSoftInput();

    //select position
    void selectPosition(MotionEvent event);
}
