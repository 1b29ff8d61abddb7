package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import com.am.svg.SvgElement;

/**
 * A pen whose stroke is half transparent, so what lies under it shows through.
 */
public class MarkerDrawer extends PenDrawer {

    @Override
    protected void initSvgElement(SvgElement pSvgElement) {
        super.initSvgElement(pSvgElement);
        // Alpha 127 of 255 is about half opacity.
        pSvgElement.setStrokeAlpha(127);
    }
}
