/*
 * Selection and erasing hooks that find elements by point, rectangle, id or a double-tapped
 * element, plus a check over every element's signed state.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.callback;

import android.graphics.RectF;

import com.am.svg.SvgElement;

public interface SelectCallback {
    boolean selectElementByXY(float x, float y);

    void selectElementByRect(RectF rectF);

    void eraseElementByXY(float x, float y);

    void eraseElementById(String id);

    void doubleTapSelect(SvgElement svgElement);

    void selectElementById(String id);

    boolean isAllElementSigned();
}
