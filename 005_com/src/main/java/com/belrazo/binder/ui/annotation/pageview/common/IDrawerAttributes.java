package com.belrazo.binder.ui.annotation.pageview.common;

/**
 * The drawing style that the annotation view hands down to its draw layer and from there to the
 * current drawer.
 */
public interface IDrawerAttributes {
    void setStrokeColor(Integer strokeColor);

    void setStrokeWidth(float strokeWidth);

    void setFillColor(Integer fillColor);

    void setFontSize(float fontSize);
}
