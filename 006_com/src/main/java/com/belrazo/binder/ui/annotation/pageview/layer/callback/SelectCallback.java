/*
 * Callback drawers use to select elements by point or rectangle, erase by point or id, and handle
 * double-tap selection.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.callback;

import android.graphics.RectF;

import com.am.svg.SvgElement;

public interface SelectCallback {

    void selectElementByXY(float mapX, float mapY);

    void selectElementByRect(RectF rectF);

    void eraseElementByXY(float touchMapX, float touchMapY);

    void eraseElementById(String id);

    void doubleTapSelect(SvgElement element);

}
