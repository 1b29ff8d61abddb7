/*
 * Adds the stored signature image as a new signature element and requests a redraw; when no
 * signature path is stored, it opens signature editing instead so one can be made.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.text.TextUtils;

import com.am.svg.SvgSignatureElement;

public class SignatureDrawer extends ImageDrawerBase<SvgSignatureElement> {
    @Override
    protected SvgSignatureElement newSvgElementInstance() {
        return new SvgSignatureElement();
    }

    @Override
    protected void addNewImage() {
        final String path = mPageControl.getSignaturePath();
        if (!TextUtils.isEmpty(path)) {
            addImage(path);
            drawRequired();
        } else {
            mPageControl.editSignature();
        }
    }
}
