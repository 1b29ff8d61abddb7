/*
 * Image-tool drawer that builds SVG image elements and asks the page control to pick an image when
 * a new one is added.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import com.am.svg.SvgImageElement;

public class ImageDrawer extends ImageDrawerBase<SvgImageElement> {
    @Override
    protected SvgImageElement newSvgElementInstance() {
        return new SvgImageElement();
    }

    @Override
    protected void addNewImage() {
        mPageControl.pickImage();
    }
}
