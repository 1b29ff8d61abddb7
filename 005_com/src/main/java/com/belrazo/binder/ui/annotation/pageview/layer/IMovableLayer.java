/*
 * Declares an overlay for editing one SVG textarea element in place: callbacks and page control
 * are supplied first, startEditText opens the editor, refreshEditText repositions it, the
 * soft-input methods toggle the keyboard, selectPosition moves the caret from a touch, and
 * doneEdit ends editing.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.view.MotionEvent;

import com.am.svg.SVGTextareaElement;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;

public interface IMovableLayer {

    void setSelectCallback(SelectCallback cb);

    void setDrawCallback(DrawCallback cb);



    void startEditText(SVGTextareaElement SVGTextareaElement);

    void refreshEditText(boolean patternEveryTime);

    void showSoftInput();

    void hideSoftInput();

    void doneEdit();

    void setPageControl(IPageControl control);

    void selectPosition(MotionEvent e);
}
