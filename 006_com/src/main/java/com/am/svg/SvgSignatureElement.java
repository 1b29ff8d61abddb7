/*
 * Image element variant that reports the Signature draw style and element type 30, and returns the
 * background paint from getOutboxPaint.
 */
package com.am.svg;

import android.graphics.Paint;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

public class SvgSignatureElement extends SvgImageElement {

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Signature;
    }

    @Override
    protected Paint getOutboxPaint() {
        return getBackgroundPaint();
    }

    @Override
    public int getElementType() {
        return 30;
    }

}
