/*
 * A signature-stamp annotation element. Its drag-resize keeps the bottom edge and the aspect ratio
 * fixed, limits the height to a scaled range and rejects any size that would leave the drawable
 * area. Once a size is accepted, it rebuilds its own path. When delegation applies, it also copies
 * the new bounds onto the wrapped sign element and rebuilds that element's path.
 */
package com.am.svg;

import android.graphics.PointF;
import android.graphics.RectF;

import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.isdk.util.TextUtils;

public class SvgSignStampElement extends SvgSignSignatureElement {
    @Override
    public int getElementType() {
        return 120;
    }

    @Override
    protected boolean shouldDelegateToSignElement() {
        // Delegates whenever the sign stage is 1; otherwise only when the href is empty or holds
        // the literal text "null".
        return AnnotationDataMgr.getInstance().getSignStage() == 1 ? true : TextUtils.isEmpty(getHref())|| getHref().equals("null");
    }

    @Override
    public void moveHandle(float tempX, float tempY) {
        // Use the anchoring bottom-left vertex to compute the new size for textarea
        float oldY = y;
        float ratio = mActualWidth / mActualHeight;
        float bottomY = oldY + mActualHeight;

        float newW = mActualWidth - mSelectedHandle.x + tempX;
        float newH = mActualHeight + mSelectedHandle.y - tempY;

        // A scaleFactor of exactly 1 falls back to the manager's scale, so with that scale at 2
        // the height range below becomes 70 to 304.
        float scaleF = scaleFactor == 1 ? AnnotationDataMgr.getInstance().getScale() : scaleFactor;

        float minWidth = 35f * scaleF;
        float maxWidth = 152f * scaleF;

        if (newW < minWidth) {
            mSelectedHandle.x = x + minWidth;
        } else if (newW > maxWidth) {
            mSelectedHandle.x = x + maxWidth;
        } else {
            mSelectedHandle.x = tempX;
        }
        // The size is driven by height alone: with a 100x50 stamp, scale 1 and a drag giving
        // height 20, height is raised to 35, width becomes 70, and y moves so the bottom stays at
        // oldY + 50.
        if (newH < minWidth) {
            newH = minWidth;
            newW = newH * ratio;
            y = bottomY - newH;
            mSelectedHandle.y = y;
        } else if (newH > maxWidth) {
            newH = maxWidth;
            newW = newH * ratio;
            y = bottomY - newH;
            mSelectedHandle.y = y;
        } else {
            y = tempY;
            mSelectedHandle.y = y;
            newW = newH * ratio;
        }

        // bounds
        RectF rectF = new RectF(x, y, newW + x, y + newH);
        RectF allowRectF = AnnotationDataMgr.getInstance().getDrawableRectF();
        // Out of bounds, the handle and y are restored and no size field changes.
        if (!allowRectF.contains(rectF)) {
            mSelectedHandle.x = x + mActualWidth;
            y = oldY;
            mSelectedHandle.y = y;
            return;
        }

        float scaleW = newW / mActualWidth;
        resizeScale *= scaleW;
        mActualWidth = newW;
        mActualHeight = newH;
        width = mActualWidth;
        height = mActualHeight;
        mSelectedHandle.x = x + width;


        generatePath();
        if (shouldDelegateToSignElement() && mSvgSignElement != null) {
            mSvgSignElement.setX(x);
            mSvgSignElement.setY(y);
            mSvgSignElement.setWidth(width);
            mSvgSignElement.setHeight(height);
            mSvgSignElement.generatePath();
        }
    }
}
