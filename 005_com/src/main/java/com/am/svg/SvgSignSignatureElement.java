/*
 * A signature field that either draws a signed signature image through its SvgSignatureElement
 * base or hands drawing, bounds, handles and moves to a wrapped SvgSignElement placeholder.
 * shouldDelegateToSignElement picks the path from the sign stage held by AnnotationDataMgr and
 * from whether the href is empty or the text "null". Moves and resizes are checked against the
 * drawable rectangle, when one is set, and mirrored onto the placeholder so both stay aligned.
 * Resizing keeps the aspect ratio, enforces a minimum size and multiplies resizeScale by each
 * width change.
 */
package com.am.svg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.SignDrawer;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SvgSignSignatureElement extends SvgSignatureElement {
    private final static String TAG = SvgSignSignatureElement.class.getSimpleName();

    /**
     * Running product of the width ratios from successful resizes, passed to the placeholder after
     * each one.
     */
    protected float resizeScale = 1.0f;

    public SvgSignSignatureElement() {
        this.mKeepRatio = true;
    }

    @Override
    public int getElementType() {
        return 60;
    }

    @Override
    public void copyWithElement(SvgElement element) {
        super.copyWithElement(element);

        this.mKeepRatio = true;

        // The placeholder is taken as a clone. If cloning throws, the error is logged and this
        // element keeps whatever placeholder it already had.
        if (element.mSvgSignElement != null) {
            try {
                this.mSvgSignElement = (SvgSignElement) element.mSvgSignElement.clone();
            } catch (CloneNotSupportedException e) {
                Log.e(TAG, "Error when clone element", e);
            }
        }
    }

    @Override
    protected Paint getOutboxPaint() {
        if (mOutboxPaint == null) {
            mOutboxPaint = new Paint();
            mOutboxPaint.setAntiAlias(true);
            mOutboxPaint.setStyle(Paint.Style.FILL);
        }
        // An active element that is not locally signed keeps its previous colour, which on first
        // creation is the Paint default.
        if (isActive(getUniqueId()) && isLocalSigned()) {
            mOutboxPaint.setColor(Color.parseColor("#ffffff"));
        } else if (!isActive(getUniqueId())) {
            mOutboxPaint.setColor(Color.parseColor("#969699"));
        }
        return mOutboxPaint;
    }

    @Override
    public void draw(Canvas canvas) {
        if (shouldDelegateToSignElement()) {
            // The placeholder is created lazily on the first delegated draw.
            if (mSvgSignElement == null) {
                generateSvgSignElement();
            }
            // In stage 2 only the current signee sees the placeholder; everyone else sees nothing
            // for this field.
            if (AnnotationDataMgr.getInstance().getSignStage() == 2 && !isCurrentSignee()) {
                return;
            }
            mSvgSignElement.draw(canvas);
        } else {
            // mDrawDoneBorder is only set true here, in stage 2 for the current signee or in stage
            // 4, and is never cleared in this class.
            if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
                if (isCurrentSignee()) {
                    mDrawDoneBorder = true;
                }
            } else if (AnnotationDataMgr.getInstance().getSignStage() == 4) {
                mDrawDoneBorder = true;
            }
            super.draw(canvas);
        }
    }

    @Override
    public void drawSelected(Canvas canvas) {
        if (shouldDelegateToSignElement()) {
            // The branding colour is passed on each call, but the placeholder's selected-border
            // paint uses it only when that paint is first built.
            mSvgSignElement.setBrandingColor(SvgImageElement.mSelectedStrokeColor);
            mSvgSignElement.drawSelected(canvas);
        } else {
            mDrawBorder = true;
            super.drawSelected(canvas);
            drawSelectPoint(canvas);
        }
    }

    @Override
    public RectF getBounds() {
        if (shouldDelegateToSignElement() && mSvgSignElement != null) {
            return mSvgSignElement.getBounds();
        } else {
            // Without a placeholder, bounds come from x, y and the size fitted to the bitmap by
            // setRealWidthAndHeight.
            return new RectF(x, y, x + mActualWidth, y + mActualHeight);
        }
    }

    @Override
    public void translate(float deltaX, float deltaY) {
        // The check uses width and height, not the fitted size. A 100 by 50 box at (10, 10) moved
        // by (5, 0) is tested as 15..115 by 10..60; if that leaves the drawable rectangle, nothing
        // moves, including the placeholder.
        final RectF r = new RectF(x + deltaX, y + deltaY, x + width + deltaX, y + height + deltaY);

        if (AnnotationDataMgr.getInstance().getDrawableRectF() != null &&
                !AnnotationDataMgr.getInstance().getDrawableRectF().contains(r)) {
            return;
        }
        if (shouldDelegateToSignElement()) {
            if (mSvgSignElement != null) {
                mSvgSignElement.translate(deltaX, deltaY);
            }
        }
        super.translate(deltaX, deltaY);
    }

    @Override
    public void translate(float deltaX, float deltaY, boolean absolute) {
        // With the flag, the move by (deltaX, deltaY) goes through the bounds-checked overload.
        if (absolute) {
            translate(deltaX, deltaY);
        } else {
            // Without the flag, both this element and the placeholder move with no drawable-area
            // check.
            if (shouldDelegateToSignElement()) {
                if (mSvgSignElement != null) {
                    mSvgSignElement.translate(deltaX, deltaY);
                }
            }
            super.translate(deltaX, deltaY);
        }
    }

    @Override
    public List<PointF> getHandles() {
        if (shouldDelegateToSignElement()) {
            if (mSvgSignElement != null) {
                return mSvgSignElement.getHandles();
            }
        }
        List<PointF> handles = new ArrayList<PointF>();
        // In stage 2 no handle is offered; otherwise one sits at the top-right of the fitted box.
        if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
            return handles;
        }
        handles.add(new PointF(mActualX + mActualWidth, mActualY));

        return handles;
    }

    @Override
    public void moveHandle(float x, float y) {
        // The held handle is the top-right one, so dragging up (smaller y) grows the height.
        // offsetY is the old height plus the upward move, and the minimum clamp keeps the bottom
        // edge originHandleY fixed.
        float originY = this.y;
        float originHandleY = originY + mActualHeight;
        float originRatio = mActualWidth / mActualHeight;
        float offsetX = mActualWidth - mSelectedHandle.x + x;
        float offsetY = mActualHeight + mSelectedHandle.y - y;

        float minHeight = SignDrawer.SIGN_WIDTH * AnnotationDataMgr.getInstance().getScale();
        float minWidth = SignDrawer.SIGN_HEIGHT * AnnotationDataMgr.getInstance().getScale();
        // minHeight bounds offsetX and minWidth bounds offsetY. The first clamp only moves the
        // handle's x, since offsetX is recomputed from the height below.
        if (offsetX < minHeight) {
            mSelectedHandle.x = this.x + minHeight;
        } else {
            mSelectedHandle.x = x;
        }
        if (offsetY < minWidth) {
            // When the height would be too small, y is placed so the height equals the minimum
            // while the bottom edge stays at originHandleY.
            this.y = originHandleY - minWidth;
            mSelectedHandle.y = this.y;
            offsetY = minWidth;
        } else {
            this.y = y;
            mSelectedHandle.y = this.y;
        }

        // Keep the aspect ratio: width follows the new height
        offsetX = offsetY * originRatio;

        // Example: a 200 by 100 box at y 50 dragged from handle y 50 to 30 gives offsetY 120 and,
        // at ratio 2, offsetX 240. If that rectangle fits, resizeScale is multiplied by 1.2.
        RectF newRectF = new RectF(this.x, this.y, this.x + offsetX, this.y + offsetY);
        if (AnnotationDataMgr.getInstance().getDrawableRectF() == null ||
                AnnotationDataMgr.getInstance().getDrawableRectF().contains(newRectF)) {
            resizeScale = resizeScale * (offsetX / mActualWidth);
            mActualWidth = offsetX;
            mActualHeight = offsetY;
            width = mActualWidth;
            height = mActualHeight;
            mSelectedHandle.x = this.x + offsetX;
            generatePath();
        } else {
            // On failure y and the handle are restored, and the method returns before the
            // placeholder is synced, so both keep their old geometry.
            mSelectedHandle.x = this.x + mActualWidth;
            this.y = originY;
            mSelectedHandle.y = this.y;
            return;
        }
        if (shouldDelegateToSignElement()) {
            if (mSvgSignElement != null) {
                // The placeholder gets the same position, size and scale, then rebuilds its path
                // so its bounds match this element.
                mSvgSignElement.setX(this.x);
                mSvgSignElement.setY(this.y);
                mSvgSignElement.setWidth(width);
                mSvgSignElement.setHeight(height);
                mSvgSignElement.setResizeScale(resizeScale);
                mSvgSignElement.generatePath();
            }
        }
    }

    /**
     * True only in stage 2, when both the field's signee and the current signee exist and are
     * equal.
     */
    private boolean isCurrentSignee() {
        if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
            UserObject signee = AnnotationDataMgr.getInstance().getSignee(getUniqueId());
            UserObject currentUser = AnnotationDataMgr.getInstance().getCurrentSignee();
            return signee != null && currentUser != null && signee.equals(currentUser);
        }
        return false;
    }

    protected boolean shouldDelegateToSignElement() {
        // Stage 1 always delegates. Stages 2 and 3 delegate only while the href is empty or the
        // text "null"; any other stage draws through the base class.
        return AnnotationDataMgr.getInstance().getSignStage() == 1 ||
                ((AnnotationDataMgr.getInstance().getSignStage() == 3 ||
                        AnnotationDataMgr.getInstance().getSignStage() == 2)
                        && (TextUtils.isEmpty(getHref()) || getHref().equals("null")));
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Sign;
    }

    @Override
    public boolean isLocalSigned() {
        // The exact negation of the href test in shouldDelegateToSignElement, here using Android's
        // TextUtils.
        return !android.text.TextUtils.isEmpty(getHref()) && !getHref().equals("null");
    }

    @Override
    protected void setRealWidthAndHeight(Bitmap bitmap) {
        // Fits the bitmap to the current height while keeping its aspect ratio. A 400 by 100
        // bitmap with height 50 gives scale 0.5 and a 200 by 50 fitted size placed at x, y.
        float scale = height / bitmap.getHeight();
        mActualWidth = bitmap.getWidth() * scale;
        mActualHeight = bitmap.getHeight() * scale;
        mActualX = x;
        mActualY = y;
    }
}
